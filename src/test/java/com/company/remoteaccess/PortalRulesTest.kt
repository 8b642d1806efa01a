package com.company.remoteaccess

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Checks two rules that need no Android host. confirmForm picks the form holding the confirming
 * button, not the one with only "Отмена". DownloadNames chooses a download's file name and MIME
 * type.
 */
class PortalRulesTest {

    @Test
    fun confirmationFormTakesTheConfirmingButtonAndFillsTheSerial() {
        val html = "<form action=\"/x\"><button name=\"no\">Отмена</button></form>" +
            "<form method=\"post\" action=\"drop\"><input type=\"hidden\" name=\"serialno\" value=\"\">" +
            "<button name=\"a\" value=\"0\">Назад</button><button name=\"a\" value=\"1\">Да, удалить</button></form>"
        val form = AccountClient.confirmForm(html, "http://h/dropdevice?serialno=5")!!
        // The relative action "drop" is resolved against the page address.
        assertEquals("http://h/drop", form.action)
        assertEquals("POST", form.method)
        // The empty serialno is filled with the given serial, and only the confirming button's
        // name and value are sent.
        assertEquals(mapOf("serialno" to "5", "a" to "1"), AccountClient.completeFields(form, html, "5").fields)
        assertNull(AccountClient.confirmForm("<form><button>Отмена</button></form>", "http://h/"))
    }

    @Test
    fun downloadNamePrefersTheEncodedHeaderNameThenTheAddress() {
        assertEquals("отчёт.csv", DownloadNames.pick("http://h/a", "attachment; filename*=UTF-8''%D0%BE%D1%82%D1%87%D1%91%D1%82.csv; filename=\"x.csv\"", null))
        // A slash inside the header's name becomes an underscore.
        assertEquals("a_b.txt", DownloadNames.pick("http://h/a", "attachment; filename=\"a/b.txt\"", null))
        // Without a header, the address's last path segment is percent-decoded; the query and
        // fragment are dropped.
        assertEquals("r x.csv", DownloadNames.pick("http://h/d/r%20x.csv?t=1#f", null, null))
        // The segment "download" and blob: addresses give no name.
        assertNull(DownloadNames.pick("http://h/download", null, null))
        assertNull(DownloadNames.pick("blob:http://h/1", null, null))
        // The extension match ignores case; an unknown extension keeps the given type.
        assertEquals("application/zip", DownloadNames.mimeFor("A.ZIP", "application/octet-stream"))
        assertEquals("application/octet-stream", DownloadNames.mimeFor("a.bin", "application/octet-stream"))
    }
}
