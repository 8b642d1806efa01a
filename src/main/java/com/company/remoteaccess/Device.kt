package com.company.remoteaccess

/** Станция в списке: имя, серийный номер и объект, под которым она сгруппирована («» — без объекта). */
data class Device(val name: String, val serial: String, val obj: String = "")
