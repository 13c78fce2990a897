/*
 * The sign-in screen App shows while nobody is signed in, and the posts App tabs over. Entrar
 * calls api.login; on success Sesion.guardar publishes the staff member, which swaps App to
 * Inicio, so this screen only shows the errors.
 */
package app.rendato.point.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import app.rendato.point.R
import app.rendato.point.data.Api
import app.rendato.point.data.ApiError

import kotlinx.coroutines.launch

/** Los puestos del posnet; [titulo] es lo que dice la pestaña. */
enum class Puesto(val titulo: String) { CAJA("Caja"), BARRA("Barra"), PUERTA("Puerta") }

/** Ingreso del staff con email y contraseña; [motivo] es por qué se cerró la sesión anterior. */
@Composable
fun LoginPantalla(api: Api, motivo: String?) {
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    var entrando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.logo_rendato), null, Modifier.height(96.dp))
        motivo?.let { Aviso(it, Paleta.aviso) }
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            value = clave,
            onValueChange = { clave = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Contraseña") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        error?.let { Aviso(it, Paleta.peligro) }
        BotonGrande(if (entrando) "Entrando…" else "Entrar", habilitado = !entrando) {
            // Un campo vacío se avisa acá, sin llamar al servidor.
            if (email.isBlank() || clave.isEmpty()) {
                error = "Completá el email y la contraseña."
                return@BotonGrande
            }
            entrando = true
            error = null
            scope.launch {
                try {
                    api.login(email, clave)
                } catch (e: ApiError) {
                    error = e.message
                } finally {
                    entrando = false
                }
            }
        }
    }
}
