/*
 * Orders e_2 values ascending by what their c() calls return.
 */
package cz.dorvezo.softphone.chime.controller

import q2.e_2

class ItemKeyComparator :
    Comparator<e_2> {
    override fun compare(first: e_2, second: e_2): Int = compareValues(
        first.c(),
        second.c()
    )
}
