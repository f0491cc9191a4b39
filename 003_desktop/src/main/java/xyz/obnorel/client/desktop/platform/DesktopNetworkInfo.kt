package xyz.obnorel.client.desktop.platform

import xyz.obnorel.client.platform.NetworkInfo
import xyz.obnorel.client.platform.NetworkKind

/**
 * Десктоп определяет сеть по адаптеру, через который идёт трафик: классифицируем
 * по описанию этого адаптера. Имя Wi-Fi — через `netsh`:
 *  - основной путь — текущий SSID из вывода `netsh wlan show interfaces`;
 *  - если его нет — имя профиля подключения адаптера, за которым сейчас идёт трафик
 *    (ищется по индексу этого адаптера).
 * «асн»/«регион» на десктопе не определяются.
 *
 * Диагностика: при каждом изменении определённой сети пишет строку в [log],
 * чтобы по логу было видно и классификацию, и что netsh отдал для имени.
 */
class DesktopNetworkInfo(
    // Вывод `netsh wlan show interfaces`; при ошибке — null.
    private val wlanStatus: () -> String? = {
        runCatching { runProcess(listOf("netsh", "wlan", "show", "interfaces"), timeoutSeconds = 5) }
            .getOrNull()?.stdout
    },
    // Описание и индекс реального (физического) адаптера за туннелем — нужны, когда
    // исходящий интерфейс — наш собственный адаптер «OpenDoor VPN…»: по его описанию
    // вид сети не опознаешь. Null — такого адаптера нет.
    private val tunnelPhysicalAdapter: () -> String? = { null },
    private val tunnelPhysicalIndex: () -> Int? = { null },
    // Индекс исходящего интерфейса; по нему находим имя профиля подключения.
    private val outboundIndex: () -> Int? = { outboundInterface()?.index },
    private val profileNameByIndex: (Int) -> String? = { connectionProfileName(it) },
    // Куда писать диагностику (смена сети). По умолчанию — никуда.
    private val log: (String) -> Unit = {},
    private val outboundDescription: () -> String? = { outboundInterface()?.displayName },
) : NetworkInfo {

    private var lastLogged: String? = null
    private var lastNameLogged: String? = null

    /**
     * Имя беспроводной сети: текущий SSID, а если он не виден — имя профиля подключения
     * текущего адаптера. Возвращаем null, если сеть не Wi-Fi или имя определить не удалось.
     * При изменении результата пишет диагностику в [log].
     */
    override fun name(): String? {
        // Calling kind() here can also write its own log line; any kind other than WIFI returns
        // null before netsh is run.
        NetworkKind.WIFI.let { if (kind() != it) return null }
        val status = runCatching { wlanStatus() }.getOrNull()
        val ssid = status?.let(::parseWifiSsid)
        // Фолбэк на имя профиля срабатывает только если SSID не отдали.
        val profile = if (ssid == null) profileNameOfCurrentAdapter() else null
        val name = ssid ?: profile
        // Источник — откуда реально взялось имя: SSID из netsh или имя профиля-подключения.
        val source = when {
            ssid != null -> "netsh"
            profile != null -> "Windows мимо netsh (SSID подключения или имя профиля)"
            else -> "нет"
        }
        // A length of -1 means netsh gave no output or failed, which tells it apart from an empty
        // output of 0 characters.
        val line = "сеть — имя='${name ?: "нет"}' (источник: $source; netsh: ${status?.length ?: -1} симв.)"
        // Only log when the line differs from the last one, so repeated polling of an unchanged
        // network adds nothing to the log.
        if (line != lastNameLogged) {
            lastNameLogged = line
            // A failing logger must never break name detection.
            runCatching { log(line) }
        }
        return name
    }

    // Имя профиля подключения адаптера, за которым сейчас идёт трафик.
    // Под нашим туннелем исходящий — собственный VPN-адаптер, поэтому берём
    // индекс его реального (физического) адаптера.
    private fun profileNameOfCurrentAdapter(): String? {
        // A missing description becomes an empty string, so it falls to the non-tunnel branch and
        // uses outboundIndex.
        val outbound = runCatching { outboundDescription() }.getOrNull() ?: ""
        val index = when {
            outbound.startsWith("OpenDoor VPN") -> {
                // На туннеле опознаём по реальному адаптеру за ним.
                runCatching { tunnelPhysicalIndex() }.getOrNull()
            }
            else -> runCatching { outboundIndex() }.getOrNull()
        }
        // With no index there is no profile lookup, and the fallback yields null.
        return index?.let { runCatching { profileNameByIndex(it) }.getOrNull() }
    }

    override fun kind(): NetworkKind {
        // Под нашим туннелем исходящий — собственный VPN-адаптер, по нему вид не опознаешь;
        // тогда классифицируем по реальному адаптеру за туннелем.
        val outbound = runCatching { outboundDescription() }.getOrNull()
        // Our own tunnel adapter is recognised only by this description prefix.
        val underTunnel = (outbound ?: "").startsWith("OpenDoor VPN")
        val adapter = if (underTunnel) runCatching { tunnelPhysicalAdapter() }.getOrNull()
        else outbound
        val kind = classifyInterfaceName(adapter)
        val line = "сеть — вид=$kind адаптер='${adapter ?: "нет"}' " +
            "исходящий='${outbound ?: "нет"}'" +
            if (underTunnel) " (под нашим туннелем)" else ""
        // As in name(), identical consecutive results are logged once.
        if (line != lastLogged) {
            lastLogged = line
            runCatching { log(line) }
        }
        return kind
    }
    // The desktop reports no ASN or region and always treats the network as unmetered.
    override fun asn(): String? = null
    override fun region(): String? = null
    override fun isMetered(): Boolean = false
}
