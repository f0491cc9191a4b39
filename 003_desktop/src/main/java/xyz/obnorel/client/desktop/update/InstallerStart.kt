package xyz.obnorel.client.desktop.update

/** Итог опроса запущенного установщика. [UNDECIDED] — пока установщик работает и закрыть клиент не просил. */
internal enum class InstallerStart { STARTED, DECLINED, UNDECIDED }
