package com.company.remoteaccess

/**
 * Чистые функции построения списков станций кабинета.
 */
object AccountRows {

    /** Станция кабинета в терминах отображения (до вёрстки строки). */
    fun displayDevice(st: AccountStation, meta: AccountStore.Meta?): Device {
        val name = meta?.name?.trim().takeIf { !it.isNullOrEmpty() } ?: st.displayName
        val obj = meta?.obj?.trim().orEmpty()
        return Device(name, st.serial, obj)
    }

    /**
     * Порядок объектов: сначала сохранённый [savedOrder], потом — объекты, которых
     * ещё нет в сохранённом (в порядке появления в [devices]).
     */
    fun objectOrder(devices: List<Device>, savedOrder: List<String>): List<String> {
        // Surrounding spaces are ignored and blank objects are left out; distinct keeps the first
        // appearance.
        val objects = devices.map { it.obj.trim() }.filter { it.isNotEmpty() }.distinct()
        // Saved names with no stations are dropped. Example: objects [B, A, C] and saved [A, X, B]
        // give [A, B, C].
        return savedOrder.filter { objects.contains(it) } +
            objects.filter { !savedOrder.contains(it) }
    }

    /**
     * Строит строки списка: для каждого объекта — заголовок и его станции;
     * станции без объекта — в конце.
     */
    fun build(
        devices: List<Device>,
        savedOrder: List<String>,
    ): List<DeviceAdapter.Row> {
        val out = mutableListOf<DeviceAdapter.Row>()
        val objectsOrdered = objectOrder(devices, savedOrder)
        for (obj in objectsOrdered) {
            out.add(DeviceAdapter.Row.Header(obj))
            // The same trimmed comparison as in objectOrder, so "A " and "A" share one header.
            for (d in devices.filter { it.obj.trim() == obj }) {
                out.add(DeviceAdapter.Row.Dev(d, true))
            }
        }
        // Без объекта — в самом конце; Divider нужен только когда разделять
        // действительно есть что.
        val noObj = devices.filter { it.obj.trim().isEmpty() }
        // A divider appears only when there are both grouped stations and stations without an
        // object.
        if (objectsOrdered.isNotEmpty() && noObj.isNotEmpty()) {
            out.add(DeviceAdapter.Row.Divider)
        }
        for (d in noObj) out.add(DeviceAdapter.Row.Dev(d, false))
        return out
    }
}
