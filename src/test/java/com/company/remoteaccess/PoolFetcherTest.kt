package com.company.remoteaccess

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Fetches station pages from standIn's server with PoolFetcher.fetch and checks the readings
 * parsed from each page format, including a Redox-chlorinated station and an unknown serial.
 * assertAbout allows 5 s of drift for times taken from a page's stated age.
 */
class PoolFetcherTest : AppHost() {

    private fun assertAbout(expectedMs: Long, actualMs: Long) = assertTrue("$actualMs", Math.abs(expectedMs - actualMs) < 5_000)

    @Test
    fun eachPageFormatGivesItsReadings() {
        val now = System.currentTimeMillis()
        val old = PoolFetcher.fetch("2100001")!!
        assertEquals(listOf("7.2", "650", "0.5", "27.5", "3.2"), listOf(old.ph, old.rx, old.cl, old.temp, old.flow))
        assertFalse(old.isPcu || old.hasAlarm || !old.showCl)
        // The old-format page dates its data 120 s before now.
        assertAbout(now - 120_000, old.lastDataMs)

        val new = PoolFetcher.fetch("2100002")!!
        assertTrue(new.isPcu && new.hasAlarm && new.filter == true && new.heat == false)
        assertEquals("26.0", new.temp)
        // This page has no chart; its age is only the words «0д 0час 5мин 0сек назад».
        assertAbout(now - 300_000, new.lastDataMs)

        val pcu = PoolFetcher.fetch("3100003")!!
        assertTrue(pcu.isPcu && pcu.filter == true && pcu.heat == true && !pcu.hasAlarm)
        assertEquals("34.5", pcu.temp)
        standIn.stations["3100003"]!!.readings["alarm"] = "yes"
        // A changed alarm reading shows up on the next fetch of the same serial.
        assertTrue(PoolFetcher.fetch("3100003")!!.hasAlarm)

        // Chlorination by Redox hides Cl; a flow of 0 is no value.
        val redox = PoolFetcher.fetch("2100004")!!
        assertFalse(redox.showCl)
        assertNull(redox.cl)
        assertNull(redox.flow)

        // A serial the server does not know gives null.
        assertNull(PoolFetcher.fetch("999"))
    }
}
