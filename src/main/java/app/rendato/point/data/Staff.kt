/*
 * Models a staff member and lets callers test whether they hold a role.
 */
package app.rendato.point.data

/**
 * Un miembro del staff, con sus [roles] y su [puesto].
 */
data class Staff(
    val nombre: String,
    val email: String,
    val roles: List<String>,
    val puesto: String?,
) {
    /**
     * Exact, case-sensitive match on the roles list, so an empty list always gives false.
     */
    infix fun tiene(rol: String): Boolean = rol in roles
}
