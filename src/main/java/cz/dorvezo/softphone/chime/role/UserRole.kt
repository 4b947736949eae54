/*
 * Resolves role identifiers to a fixed set of user roles. It accepts an exact role name, a numeric
 * code, or a name whose part before '#' is such a code. Anything it cannot resolve becomes NONE.
 */
package cz.dorvezo.softphone.chime.role

import cz.dorvezo.ali.JNI

@JNI
enum class UserRole(val role: String) {
    NONE("NONE"), OWNER("OWNER"), MODERATOR("MODERATOR"), AUTHORIZED_USER("AUTHORIZED_USER"), GUEST("GUEST"), PSTN_GUEST(
        "PSTN_GUEST"
    ),
    RECORDER("RECORDER"), PSTN_OWNER("PSTN_OWNER"), PSTN_MODERATOR("PSTN_MODERATOR"), PSTN_AUTHORIZED_USER("PSTN_AUTHORIZED_USER");

    companion object {
        /**
         * Codes 1 through 9 follow declaration order after NONE. Null, 0, negative numbers and any
         * other value fall back to NONE.
         */
        fun fromCode(role: Int?): UserRole {
            return when(role) {
                1 -> OWNER
                2 -> MODERATOR
                3 -> AUTHORIZED_USER
                4 -> GUEST
                5 -> PSTN_GUEST
                6 -> RECORDER
                7 -> PSTN_OWNER
                8 -> PSTN_MODERATOR
                9 -> PSTN_AUTHORIZED_USER
                else -> NONE
            }
        }


        fun fromName(role: String): UserRole {
            var userRole = entries.firstOrNull { it.role == role } ?: NONE
            // Unmatched names are either media pipeline recorders or carry a numeric role code before '#'
            if (userRole == NONE) {
                userRole = if (role.contains("MediaPipeline")) {
                    RECORDER
                } else {
                    // For example "4#x" parses to 4 and gives GUEST. A string without '#' is
                    // parsed whole, so "7" gives PSTN_OWNER, while "abc" parses to null and gives
                    // NONE.
                    fromCode(role.substringBefore("#").toIntOrNull())
                }
            }

            return userRole
        }
    }
}
