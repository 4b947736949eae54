/*
 * Orders e_2 values ascending by comparing what c() returns for each.
 */
package cz.dorvezo.softphone.chime.controller

import q2.e_2

class ItemKeyComparatorOther : Comparator<e_2> {
    override fun compare(first: e_2, second: e_2): Int = compareValues(
        first.c(),
        second.c()
    )

}
