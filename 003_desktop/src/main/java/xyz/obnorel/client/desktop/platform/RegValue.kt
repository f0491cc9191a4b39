package xyz.obnorel.client.desktop.platform

/**
 * Одно значение реестра: тип и данные в том виде, в каком их передают `reg add` через `/t` и `/d`.
 */
data class RegValue(val type: String, val data: String)
