package com.company.remoteaccess

import java.net.URLDecoder

// escolhe nome de arquivo e mime para downloads
object DownloadNames {

    // extensao : mime
    private val KNOWN = mapOf(
        "csv" to "text/csv",
        "txt" to "text/plain",
        "log" to "text/plain",
        "json" to "application/json",
        "xml" to "text/xml",
        "pdf" to "application/pdf",
        "zip" to "application/zip",
        "xls" to "application/vnd.ms-excel",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "png" to "image/png",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
    )

    // o nome que o servidor declara em content-disposition ou o fim da url
    fun pick(url: String, contentDisposition: String?, mime: String?): String? {
        // filename*= (UTF-8, suporta acentos) ou filename=
        if (contentDisposition != null) {
            // The encoded filename* is tried first, then the quoted form. The bare pattern would
            // also match a quoted value together with its quotes.
            Regex("""filename\*\s*=\s*(?:UTF-8|utf-8)''([^;]+)""")
                .find(contentDisposition)?.let { return sanitize(urlDecode(it.groupValues[1].trim())) }
            Regex("""filename\s*=\s*"([^"]+)"""")
                .find(contentDisposition)?.let { return sanitize(it.groupValues[1].trim()) }
            Regex("""filename\s*=\s*([^;]+)""")
                .find(contentDisposition)?.let { return sanitize(it.groupValues[1].trim()) }
        }
        // blob: e data: não tem nome na url, devolve nulo
        if (url.startsWith("blob:") || url.startsWith("data:")) return null
        // The fragment and query are cut before the last path segment is taken. For example,
        // "/a/r%20x.csv?t=1" gives "r x.csv".
        val tail = url.substringBefore('#').substringBefore('?').substringAfterLast('/')
        val decoded = urlDecode(tail)
        // A name without an extension, such as "download" or "report.", gives null.
        if (decoded.isNotBlank() && '.' in decoded && !decoded.endsWith('.')) {
            return sanitize(decoded)
        }
        return null
    }

    // mime pela extensão conhecida; senão devolve o tipo recebido
    fun mimeFor(fileName: String, given: String?): String? {
        // A name with no dot has an empty extension, so the given mime is used.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return KNOWN[ext] ?: given
    }

    private fun urlDecode(s: String): String = try {
        // "+" is kept literal, since URLDecoder would turn it into a space. Bad percent escapes
        // return the input unchanged.
        URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    } catch (_: Exception) { s }

    // tira caracteres proibidos no nome de arquivo
    private fun sanitize(s: String): String =
        s.replace(Regex("""[\\/:*?"<>|]"""), "_")
}
