package xyz.obnorel.client.desktop.core

/** Индекс и адрес адаптера в системе. */
data class TunAdapterInfo(
    val index: Int,
    val address: String,
)
