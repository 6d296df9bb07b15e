/*
 * Two-argument adder, usable as a fold step: acc 3 and n 4 give 7.
 */
package com.melbetix.kidsguard.ui

class IntPlus : (Int, Int) -> Int {
    override fun invoke(acc: Int, n: Int): Int = acc + n
}
