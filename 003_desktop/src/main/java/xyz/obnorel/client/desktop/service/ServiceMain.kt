package xyz.obnorel.client.desktop.service

import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Winsvc
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

/** Имя службы в Windows Service Control Manager. */
const val SERVICE_NAME = "OpenDoorVPNService"
const val SERVICE_DISPLAY_NAME = "OpenDoor VPN"

/** Имя исполняемого файла, который регистрируется службой. */
const val SERVICE_WRAPPER_EXE = "OpenDoorVPNService.exe"

/** Ключ запуска службы. */
const val SERVICE_ARGUMENT = "--service"

/** Ключ запуска рабочего процесса. */
const val WORKER_ARGUMENT = "--worker"

/** Ключ отладки: сервер службы в переднем плане, без SCM. */
const val FOREGROUND_ARGUMENT = "--foreground"

/** Версия службы, которую она сообщает клиенту. */
const val SERVICE_VERSION = "1.0.82"

/** Пауза перед повтором, если accept() не удался. */
private const val ACCEPT_RETRY_MILLIS = 1000L

/** Как часто рабочий процесс проверяет флаг остановки. */
private const val STOP_POLL_MILLIS = 500L

/** Тип службы: отдельный процесс Win32. */
private const val WIN32_OWN_PROCESS = 16

/**
 * Точка входа: выбирает режим по ключам командной строки.
 */
fun runPrivilegedService(args: Array<String>) {
    val log = ServiceLog(ServiceInstallation.dataDir().resolve("service.log"))
    when (ServiceRole.of(args)) {
        // Оконный режим здесь не обслуживается.
        ServiceRole.WINDOW -> return
        ServiceRole.FOREGROUND -> {
            log.write("запуск в переднем плане (отладка), не как служба")
            serveForever(log)
        }
        ServiceRole.WORKER -> runWorker(log)
        ServiceRole.DISPATCHER -> {
            // An exception is treated like a refused dispatch, so both are logged and the
            // debugging hint follows.
            val dispatched = runCatching { dispatchToServiceControlManager(log) }
                .onFailure { log.write("рукопожатие со службами не удалось: $it") }
                .getOrDefault(false)
            if (!dispatched) {
                // Диспетчер служб не принял процесс.
                log.write("процесс запущен не диспетчером служб. Для отладки: добавьте --foreground; службой регистрируется не этот файл, а $SERVICE_WRAPPER_EXE.")
            }
        }
    }
}

/**
 * Рабочий процесс: обслуживает трубу и снимает сетевое состояние (kill-switch, туннель, маршруты),
 * когда обёртка просит остановиться.
 */
private fun runWorker(log: ServiceLog, stopFlag: ServiceStopFlag = ServiceStopFlag()) {
    log.write("рабочий процесс запущен (диспетчер служб — на стороне обёртки)")
    val ops = WindowsPrivilegedOps(log = log::write)

    // Наблюдатель флага остановки. Демон, чтобы не удерживать процесс.
    Thread({
        // Polled every 500 ms, so teardown starts at most about half a second after the wrapper
        // sets the flag.
        while (!stopFlag.requested()) {
            Thread.sleep(STOP_POLL_MILLIS)
        }
        log.write("обёртка попросила остановиться — снимаю маршруты")
        // The same teardown order as the service stop handler, with each step isolated so a
        // failure does not skip the next.
        runCatching { ops.killSwitchOffAll() }
        runCatching { ops.tunnelDown() }
        runCatching { ops.routesClear() }
        log.write("рабочий процесс завершается")
        // Явный выход: serveForever в этом режиме сам не завершается.
        exitProcess(0)
    }, "opendoor-service-stop-watch").apply { isDaemon = true }.start()
    serveForever(log, ops)
}

/**
 * Регистрирует процесс в Service Control Manager и работает как служба до её остановки.
 *
 * Вернёт `false`, если диспетчер служб не принял процесс.
 */
private fun dispatchToServiceControlManager(log: ServiceLog): Boolean {
    val advapi32 = Advapi32.INSTANCE
    var statusHandle: Winsvc.SERVICE_STATUS_HANDLE? = null
    val status = Winsvc.SERVICE_STATUS().apply {
        dwServiceType = WIN32_OWN_PROCESS
        dwCurrentState = Winsvc.SERVICE_START_PENDING
        // Only stop and shutdown are accepted, matching the two codes the handler acts on.
        dwControlsAccepted = Winsvc.SERVICE_ACCEPT_STOP or Winsvc.SERVICE_ACCEPT_SHUTDOWN
    }

    // ops создаётся в serviceMain, а нужен обработчику остановки. @Volatile — запись идёт из потока службы,
    // чтение — из потока обработчика.
    class StopState {
        @Volatile var ops: WindowsPrivilegedOps? = null
    }
    val stop = StopState()

    // Обработчик команд SCM: по остановке или выключению снимает маршруты и сообщает SERVICE_STOPPED.
    val handlerExited = AtomicBoolean(false)
    val handler = Winsvc.HandlerEx { control, _, _, _ ->
        when (control) {
            Winsvc.SERVICE_CONTROL_STOP, Winsvc.SERVICE_CONTROL_SHUTDOWN -> {
                log.write("получена команда остановки — снимаю маршруты")
                // Флаг прерывает цикл serveForever.
                handlerExited.set(true)
                // Each step has its own runCatching so that one failure does not skip the rest.
                // The kill switch goes first, then the tunnel, then the routes.
                runCatching { stop.ops?.killSwitchOffAll() }
                runCatching { stop.ops?.tunnelDown() }
                runCatching { stop.ops?.routesClear() }
                status.dwCurrentState = Winsvc.SERVICE_STOPPED
                statusHandle?.let { advapi32.SetServiceStatus(it, status) }
            }
        }
        // NO_ERROR is returned for every control code, including ones this handler ignores.
        0
    }
    val serviceMain = Winsvc.SERVICE_MAIN_FUNCTION { _, _ ->
        statusHandle = advapi32.RegisterServiceCtrlHandlerEx(SERVICE_NAME, handler, null)
        status.dwCurrentState = Winsvc.SERVICE_RUNNING
        statusHandle?.let { advapi32.SetServiceStatus(it, status) }
        log.write("служба запущена")

        val ops = WindowsPrivilegedOps(log = log::write)
        // Публикуем ссылку до serveForever, чтобы обработчику остановки было чем снимать маршруты.
        stop.ops = ops
        // The stop flag is checked only before each accept() and after a failed one, so the loop
        // ends only once the current accept() returns or fails.
        serveForever(log, ops) { handlerExited.get() }

        // serveForever возвращается после команды остановки.
        status.dwCurrentState = Winsvc.SERVICE_STOPPED
        statusHandle?.let { advapi32.SetServiceStatus(it, status) }
    }

    val entry = Winsvc.SERVICE_TABLE_ENTRY().apply {
        lpServiceName = SERVICE_NAME
        lpServiceProc = serviceMain
    }
    // Таблица завершается пустой записью.
    val dispatchTable = arrayOf(entry, Winsvc.SERVICE_TABLE_ENTRY())
    // StartServiceCtrlDispatcher blocks for as long as the service runs and returns false when the
    // process was not started by the service control manager, which the caller treats as a failed
    // dispatch.
    return advapi32.StartServiceCtrlDispatcher(dispatchTable)
}

/**
 * Принимает клиентов по трубе и обслуживает их по одному, пока [stopping] не вернёт `true`.
 */
private fun serveForever(
    log: ServiceLog,
    ops: WindowsPrivilegedOps = WindowsPrivilegedOps(log = log::write),
    stopping: () -> Boolean = { false },
) {
    // Сначала убираем маршруты, оставшиеся от прошлого запуска.
    val removed = ops.cleanupLeftovers()
    if (removed > 0) log.write("снято $removed маршрут(ов), оставшихся от прошлого запуска")

    val server = WindowsPipe.Server()
    while (true) {
        if (stopping()) return
        val connection = try {
            server.accept()
        } catch (t: Throwable) {
            // Во время остановки ошибку accept() в лог не пишем.
            if (!stopping()) log.write("не удалось принять клиента: $t")
            // Waits one second before retrying so that repeated accept() failures do not spin the
            // loop.
            Thread.sleep(ACCEPT_RETRY_MILLIS)
            continue
        }
        // use closes the pipe even when serveConnection throws. Clients are served one at a time,
        // and the next accept() runs only after this one ends.
        connection.use {
            log.write("клиент подключился")
            try {
                serveConnection(
                    input = connection.input,
                    output = connection.output,
                    session = PrivilegedSession(ops, serviceVersion = SERVICE_VERSION, log = log::write),
                )
            } catch (t: Throwable) {
                // Обрыв разговора не останавливает службу.
                log.write("разговор оборвался: $t")
            }
            // При отключении клиента маршруты не снимаются.
            log.write("клиент отключился")
        }
    }
}
