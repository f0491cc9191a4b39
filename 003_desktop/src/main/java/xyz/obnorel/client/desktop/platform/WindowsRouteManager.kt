package xyz.obnorel.client.desktop.platform

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Заводит и убирает Windows-маршруты для туннеля:
 *   1) определить текущий default route физической сети;
 *   2) добавить host-routes до узлов через этот default (обход туннеля);
 *   3) добавить /1-половинки через шлюз TUN-интерфейса;
 *   4) дописать каждый добавленный маршрут на диск — обратно их удалит следующий
 *      запуск, если клиент умер между добавлением и штатным removeAll.
 *
 * [run] инжектится (в проде — runProcess, в тестах — фейк), поэтому менеджер
 * можно проверять без Windows и без привилегий.
 */
internal class WindowsRouteManager(
    private val statePath: Path,
    private val run: (List<String>) -> ProcessResult = { runProcess(it) },
    private val aliasByIndex: (Int) -> String? = ::adapterAliasByIndex,
    /**
     * Крючок на штатное завершение JVM: по нему снимаются все заведённые маршруты.
     */
    installShutdownHook: (Runnable) -> Unit = ::addJvmShutdownHook,
) {
    private val lock = Any()
    private var added: List<ManagedRoute> = emptyList()

    init {
        // Errors inside the hook are swallowed so JVM shutdown goes on.
        installShutdownHook(Runnable { runCatching { removeAll() } })
    }

    /**
     * Все IPv4-default-маршруты системы, обычный разбор таблицы без выбора
     * победителя.
     */
    fun readAllDefaultRoutes(): List<DefaultRoute> {
        val table = run(listOf("route", "print", "-4"))
        if (table.exitCode != 0) return emptyList()
        return parseDefaultRoutes(table.stdout)
    }

    /**
     * Текущий лучший default route. Возвращает сам маршрут и его if_index, если
     * `netsh` сумел сопоставить next-hop с интерфейсом.
     */
    fun readDefaultRoute(): Pair<DefaultRoute, Int?>? {
        val table = run(listOf("route", "print", "-4"))
        if (table.exitCode != 0) return null
        val route = chooseDefaultRoute(parseDefaultRoutes(table.stdout)) ?: return null
        val iface = run(listOf("netsh", "interface", "ipv4", "show", "route"))
        // A `netsh` failure is not fatal here. The route is still returned, with a null index.
        val ifIndex = if (iface.exitCode == 0) {
            parseDefaultRouteInterfaceIndex(iface.stdout, route.gateway)
        } else {
            null
        }
        return route to ifIndex
    }

    /**
     * Имя физического интерфейса, через который идёт default-маршрут.
     */
    fun defaultInterfaceName(): String? {
        val (route, ifIndex) = readDefaultRoute() ?: return null
        // Сначала alias по индексу интерфейса.
        if (ifIndex != null) {
            aliasByIndex(ifIndex)?.let { return it }
        }
        // Затем — имя по индексу из netsh, в конце — по адресу интерфейса.
        if (ifIndex != null) {
            run(listOf("netsh", "interface", "ipv4", "show", "interfaces"))
                .takeIf { it.exitCode == 0 }
                ?.let { result ->
                    parseInterfaceNameByIndex(result.stdout, ifIndex)
                        ?.takeIf(::isUsableAdapterName)
                        ?.let { return it }
                }
        }
        val addresses = run(listOf("netsh", "interface", "ipv4", "show", "addresses"))
        if (addresses.exitCode != 0) return null
        return parseInterfaceNameByAddress(addresses.stdout, route.interfaceAddress)
            ?.takeIf(::isUsableAdapterName)
    }

    /** Текущий `if_index` интерфейса по отображаемому имени. Null, если не найден или netsh не сработал. */
    fun interfaceIndexOf(adapterName: String): Int? {
        val result = run(listOf("netsh", "interface", "ipv4", "show", "interfaces"))
        if (result.exitCode != 0) return null
        return parseInterfaceIndexByName(result.stdout, adapterName)
    }

    /** Host-routes до [addresses] мимо туннеля. */
    fun addBypass(addresses: List<String>, via: DefaultRoute, interfaceIndex: Int?) {
        val routes = bypassRoutesFor(addresses, via, interfaceIndex)
        // Throws `IllegalArgumentException` when no routes come out of the addresses, before
        // anything touches the table.
        require(routes.isNotEmpty()) {
            "обход без единого адреса узла: туннель поднимать нельзя"
        }
        apply(routes)
    }

    /** Половинки `0.0.0.0/1 + 128.0.0.0/1` через шлюз TUN-интерфейса. */
    fun addDefaultViaTunnel(tunnelGateway: String, interfaceIndex: Int?) {
        check(added.isNotEmpty()) {
            "половинки маршрута по умолчанию нельзя заводить раньше обхода: соединение " +
                "ядра с узлом уйдёт в туннель само в себя, и сеть встанет"
        }
        apply(defaultRouteHalvesVia(tunnelGateway, interfaceIndex))
    }

    /**
     * Завёл ли этот менеджер «перевод всего трафика в VPN» (две половинки
     * `0.0.0.0/1 + 128.0.0.0/1` через туннель).
     */
    fun hasDefaultViaTunnel(): Boolean = synchronized(lock) { added.any(::isDefaultHalf) }

    /**
     * Переводит две половинки маршрута по умолчанию на новый шлюз TUN: удаляет
     * прежние и заводит новые.
     */
    fun moveDefaultViaTunnel(tunnelGateway: String, interfaceIndex: Int?) {
        synchronized(lock) {
            val oldHalves = added.filter(::isDefaultHalf)
            check(oldHalves.isNotEmpty()) {
                "переносить нечего: половинки маршрута не заведены"
            }
            val stale = oldHalves.reversed().filterNot(::delete)
            added = added.filterNot { isDefaultHalf(it) && it !in stale }
            // The journal drops the deleted old halves before the new ones are planned; a half
            // whose delete failed stays for removeAll and the next cleanup. If adding the new
            // halves fails, the rollback starts from that list.
            writeState(added)
            apply(defaultRouteHalvesVia(tunnelGateway, interfaceIndex))
        }
    }

    private fun isDefaultHalf(route: ManagedRoute): Boolean =
        route.mask == "128.0.0.0" && (route.destination == "0.0.0.0" || route.destination == "128.0.0.0")

    /**
     * Удаляет всё созданное в обратном порядке. Возвращает false, если что-то
     * удалить не удалось — тогда файл состояния остаётся для следующего запуска.
     */
    fun removeAll(): Boolean = synchronized(lock) {
        // If nothing was added, the state file is left alone, so a journal from an earlier run
        // stays for `cleanupLeftovers`.
        if (added.isEmpty()) return@synchronized true
        // Deletion runs newest first, so the tunnel halves go before the bypass routes and traffic
        // to the nodes never loses its bypass while the halves still stand. Failed deletes are
        // collected in that reversed order and flipped back, so the journal keeps the order they
        // were added in.
        val remaining = added.reversed().filterNot(::delete)
        added = remaining.reversed()
        if (remaining.isEmpty()) {
            deleteState()
            true
        } else {
            writeState(added)
            false
        }
    }

    /**
     * Удаляет маршруты, оставшиеся в файле состояния от прошлого запуска.
     * Возвращает число удалённых.
     */
    fun cleanupLeftovers(): Int = synchronized(lock) {
        // A missing, unreadable or unparsable file yields 0 and leaves the file as it is.
        val stale = runCatching {
            if (Files.isRegularFile(statePath)) parseRouteState(Files.readString(statePath)) else null
        }.getOrNull() ?: return@synchronized 0
        val outcomes = stale.reversed().map { route -> route to delete(route) }
        val remaining = outcomes.filterNot { it.second }.map { it.first }
        if (remaining.isEmpty()) {
            deleteState()
        } else {
            // Неудалённые остаются в файле до следующего запуска.
            writeState(remaining.reversed())
        }
        // Only successful deletes are counted. Entries that could not be removed are not.
        outcomes.count { it.second }
    }

    private fun apply(routes: List<ManagedRoute>) {
        synchronized(lock) {
            // The journal gets the full planned list before any `route add` runs. An entry may
            // therefore name a route that never reached the table.
            val planned = added + routes
            // Сначала на диск, потом в таблицу: crash между этими шагами оставляет
            // лишний журнальный маршрут — его уберёт следующий запуск.
            writeState(planned)
            val applied = mutableListOf<ManagedRoute>()
            for (route in routes) {
                val result = run(addRouteCommand(route))
                if (result.exitCode != 0) {
                    // Only routes whose add succeeded are recorded, so the rollback covers those
                    // plus everything added by earlier calls. A failed half therefore also removes
                    // the bypass routes. `removeAll` takes the same lock again, which is fine
                    // because JVM monitors are reentrant.
                    added = added + applied
                    removeAll()
                    throw IllegalStateException(
                        "не удалось добавить маршрут ${route.destination}/${route.mask} через " +
                            "${route.gateway}: ${result.stdout}${result.stderr}".trim(),
                    )
                }
                applied.add(route)
            }
            added = planned
        }
    }

    // Any exception from `run` counts as a failed delete, so one bad entry does not stop the
    // others.
    private fun delete(route: ManagedRoute): Boolean = runCatching {
        run(deleteRouteCommand(route)).exitCode == 0
    }.getOrDefault(false)

    private fun writeState(routes: List<ManagedRoute>) {
        // Write errors are swallowed, so routes still get added even when the journal could not be
        // saved.
        runCatching {
            val location = checkNotNull(statePath.parent) {
                "у $statePath нет родительского каталога"
            }
            Files.createDirectories(location)
            // The temp file sits in the same directory so `ATOMIC_MOVE` stays on one filesystem. A
            // reader sees either the old journal or the whole new one, never a partial write.
            val temporary = Files.createTempFile(location, "routes", ".tmp")
            Files.writeString(temporary, renderRouteState(routes))
            Files.move(
                temporary,
                statePath,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        }
    }

    private fun deleteState() {
        runCatching { Files.deleteIfExists(statePath) }
    }
}
