package cz.dorvezo.reset

/** What a reset flow wipes: everything ([Reset]) or the signed-in account's settings ([Logout]). */
enum class ResetMode {
    Reset,
    Logout,
}
