package com.company.remoteaccess

/** Станция и её текущие показания. */
data class StationRow(val station: AccountStation, val live: DeviceLive)
