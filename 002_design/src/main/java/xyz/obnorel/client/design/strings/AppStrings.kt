/*
 * Holds every piece of on-screen text twice, once in Russian and once in English, as two maps from
 * a Str key to a template. get picks the map for a LanguageChoice, looks the key up in it and
 * fills any %s placeholders from the caller's arguments. languageFor turns the saved language
 * preference and the operating-system language tag into that LanguageChoice. The two text helpers
 * at the end only forward to get. So callers first resolve a LanguageChoice and then ask for each
 * string with it. The maps are read-only and are built once, when AppStrings is first used.
 */
package xyz.obnorel.client.design.strings

import xyz.obnorel.client.settings.LanguagePreference

/** All user-facing copy, in two languages. */
object AppStrings {

    /**
     * Takes two lookups and an optional format step. The language picks one inner table from
     * tables, the key picks the template from it, and only then are the arguments substituted. For
     * example, get(LanguageChoice.EN, Str.DEVICES_SUMMARY, 2, 3) finds "%s of %s in use" and
     * returns "2 of 3 in use". The same call with RU returns "Занято 2 из 3". Arguments are
     * positional, so a caller passes them in the same order whatever the language. Both tables
     * therefore keep each placeholder's meaning in the same position.
     */
    fun get(language: LanguageChoice, key: Str, vararg args: Any): String {
        // getValue throws NoSuchElementException instead of returning null. It throws if the
        // language has no table, or if the key is missing from the chosen table. There is no
        // fallback to the other language. A key present only in the English map works for EN and
        // throws at runtime for RU, so each new key has to be added to both maps before any screen
        // asks for it.
        val template = tables.getValue(language).getValue(key)
        // With no arguments the template comes back as written, placeholders and all. Asking for
        // NODE_LABEL without a value returns the literal "Node: %s". With arguments, format
        // follows the java.util.Formatter rules. Each %s uses the argument's toString. Too few
        // arguments for the placeholders throws MissingFormatArgumentException, and extra
        // arguments are silently ignored. TRAFFIC_LINE needs three values, and
        // LOGIN_DEVICE_LIMIT_BODY_MANY needs three, with the third as the number of devices to
        // unlink.
        return if (args.isEmpty()) template else template.format(*args)
    }

    /**
     * The Russian table. Every template here that takes values has the same number of %s
     * placeholders as its English twin, in the same order: CONNECTED_FROM_CACHE takes the saved
     * copy's date and then the server's failure text in both. mapOf builds an insertion-ordered
     * map, and a key listed twice keeps its last value with no error. So a duplicate added while
     * editing would silently replace the earlier line. Paragraph breaks inside long texts such as
     * MODE_HELP_BODY are written as \n\n and reach the screen as they are.
     */
    private val ru = mapOf(
        Str.APP_TITLE to "OpenDoor VPN",

        Str.STATE_SIGNED_OUT to "Вход не выполнен",
        Str.STATE_SIGNED_IN to "Подписка неактивна",
        Str.STATE_IDLE to "Отключено",
        Str.STATE_CONNECTING to "Подключаюсь…",
        Str.STATE_CONNECTED to "Подключено",
        Str.STATE_RECONNECTING to "Переподключаюсь…",
        Str.STATE_CONNECTED_PARTIAL to "Подключено через системный прокси — часть программ идёт мимо VPN",

        Str.ACTION_CONNECT to "Подключить",
        Str.ACTION_DISCONNECT to "Отключить",
        Str.ACTION_SETTINGS to "Настройки",
        Str.ACTION_BACK to "Назад",
        Str.ACTION_QUIT to "Выйти из приложения",

        Str.SETTINGS_AUTOCONNECT to "Подключаться сразу при запуске",
        Str.SETTINGS_AUTOCONNECT_HINT to "Выключено по умолчанию: в рабочей сети туннель может мешать доступу к внутренним ресурсам.",
        Str.SETTINGS_AUTOSTART to "Запускать вместе с Windows",
        Str.SETTINGS_AUTOSTART_HINT to "Иначе после каждой перезагрузки VPN придётся вспоминать и включать руками.",

        Str.MODE_AUTO to "Авто",
        Str.MODE_AUTO_HINT to "Подбираем сами по вашей сети",
        Str.MODE_FAST to "Обычный",
        Str.MODE_FAST_HINT to "Максимальная скорость. Подходит в большинстве сетей",
        Str.MODE_STEADY to "Устойчивый",
        Str.MODE_STEADY_HINT to "Если обычный не соединяется или рвётся",
        Str.MODE_WHITELIST to "Через белые списки",
        Str.MODE_WHITELIST_HINT to "Когда оператор пропускает только избранное",
        Str.MODE_WHITELIST_UNAVAILABLE to "Сейчас нет такого входа — выберите другой режим",
        Str.UPDATE_START_FAILED to "Не удалось запустить установщик — скорее всего, не подтвердили запрос прав администратора. Попробуйте ещё раз или установите файл вручную из папки загрузок приложения.",

        Str.UPDATE_REQUIRED to "Эта версия больше не поддерживается — нужна %s. Подключение недоступно, пока приложение не обновится.",
        Str.UPDATE_REQUIRED_HINT to "Обновите приложение, чтобы подключиться",
        Str.FAILURE_TUNNEL_DEAD to "Туннель поднялся, но трафик сквозь него не идёт — узел не отвечает. Повторная попытка приведёт туда же: выберите другую страну или режим.",

        Str.SETTINGS_DEVICES to "Устройства",
        Str.DEVICES_SUMMARY to "Занято %s из %s",
        Str.DEVICES_LOAD_FAILED to "Не удалось получить список устройств.",
        Str.DEVICE_THIS_ONE to "Это устройство",
        Str.DEVICE_SEEN to "%s · последний раз %s",
        Str.DEVICE_NEVER_SEEN to "%s · ещё не подключалось",
        Str.ACTION_REVOKE_DEVICE to "Отвязать",
        Str.ACTION_REVOKE_THIS_DEVICE to "Отвязать и выйти",

        Str.FOREIGN_VPN_WARNING to "Похоже, работает ещё один VPN: %s. Два туннеля одновременно мешают друг другу — если что-то не открывается, отключите его.",

        Str.PRIVACY_TITLE to "Что мы знаем о вас",
        Str.PRIVACY_BODY to "Ничего лишнего. Мы не ведём журналов трафика и не храним, куда вы ходите. Приложение отправляет только техническое: код отказа подключения, страну и оператора, узел и скорость — без адресов сайтов и без имён. Всё, что уходит, можно увидеть в Настройки → Диагностика.",

        Str.SETTINGS_TRUSTED_TITLE to "Доверенные сети",
        Str.SETTINGS_TRUSTED_HINT to "В доверенной сети автоподключение не поднимает VPN: дома или в офисе он мешает локальным устройствам. Подключиться вручную можно всегда.",
        Str.TRUSTED_CURRENT to "Сейчас: %s",
        Str.TRUSTED_NO_NETWORK to "Сейчас вы не в Wi‑Fi — доверять можно только беспроводную сеть.",
        Str.TRUSTED_NAME_HIDDEN to "Wi‑Fi есть, но Windows не отдаёт приложению её имя. В параметрах расположения включите службы определения местоположения и доступ к расположению для приложений, в том числе классических, — тогда сеть можно будет отметить доверенной.",
        Str.ACTION_OPEN_SYSTEM_SETTINGS to "Открыть настройки Windows",
        Str.TRUSTED_TOGGLE to "Не подключаться автоматически в этой сети",
        Str.ACTION_FORGET_NETWORK to "Забыть",

        Str.SETTINGS_DIAGNOSTICS to "Диагностика",
        Str.SETTINGS_DIAGNOSTICS_HINT to "Это всё, что уходит в поддержку. Ни адресов сайтов, ни того, что вы открывали, здесь нет и не появится — только узлы, замеры, причины отказов и то, что вы переключали.",
        Str.ACTION_COPY_REPORT to "Скопировать",
        Str.ACTION_SAVE_REPORT to "Сохранить в файл",
        Str.REPORT_COPIED to "Отчёт скопирован — вставьте его в переписку с поддержкой.",
        Str.REPORT_SAVED to "Сохранено: %s",
        Str.REPORT_FILE_NAME to "OpenDoor-диагностика",
        Str.REPORT_SHARE_SUBJECT to "OpenDoor VPN — отчёт для поддержки",

        Str.SETTINGS_APP_SECTION to "Приложение",
        Str.SETTINGS_ACCOUNT_SECTION to "Аккаунт",
        Str.SETTINGS_CONNECTION_SECTION to "Подключение",

        Str.SETTINGS_FULL_TUNNEL to "Защищать все программы, режим TUN",
        Str.SETTINGS_FULL_TUNNEL_HINT to "Через VPN идёт весь трафик компьютера. Без этого защищены только браузеры и программы, которые спрашивают системные настройки, — Telegram, например, их не спрашивает и пойдёт напрямую. Если полный режим окажется недоступен, приложение само вернётся к прежнему и скажет причину.",

        Str.SETTINGS_KILL_SWITCH to "Не выпускать трафик без VPN, режим Kill Switch",
        Str.SETTINGS_KILL_SWITCH_HINT to "Если соединение с узлом оборвётся, интернет остановится, пока связь не восстановится. Без этого трафик пошёл бы напрямую, и вы бы об этом не узнали.",

        Str.CLOSE_TITLE to "Свернуть в значок?",
        Str.CLOSE_BODY to "Соединение останется включённым, и защита не прервётся. Приложение продолжит работать в области уведомлений — там видно состояние, и оттуда же можно отключиться.",
        Str.CLOSE_BODY_IDLE to "Приложение продолжит работать в области уведомлений — оттуда его можно открыть снова и подключиться.",
        Str.CLOSE_REMEMBER to "Больше не спрашивать",
        Str.ACTION_HIDE to "Свернуть",

        Str.NODE_LABEL to "Узел: %s",
        Str.NODE_NONE to "Узел не выбран",

        Str.LOGIN_TITLE to "Вход",
        Str.LOGIN_INTRO to "Приложение покажет число, а вы выберете такое же в боте — так никто не войдёт в ваш аккаунт вместо вас.",
        Str.ACTION_SIGN_IN to "Войти через Telegram",
        Str.ACTION_SIGN_OUT to "Выйти из аккаунта",
        Str.LOGIN_STARTING to "Запрашиваем код…",
        Str.LOGIN_VERIFY_PROMPT to "Выберите в боте это число — так мы поймём, что вход подтверждаете вы:",
        Str.LOGIN_VERIFY_HINT to "Если в боте нет этого числа — вход начали не вы, и подтверждать нечего: ничего не выбирайте и закройте бота.",
        Str.ACTION_OPEN_BOT to "Открыть бота",
        Str.LOGIN_WAITING to "Ждём подтверждения в боте…",
        Str.LOGIN_SECONDS_LEFT to "Код действует ещё %s с",
        Str.LOGIN_REGISTERING to "Регистрируем устройство…",

        Str.LOGIN_FAILED_TIMED_OUT to "Время кода вышло. Начните вход заново.",
        Str.LOGIN_FAILED_DEVICE_LIMIT to "Кончились слоты устройств. Откройте бота, раздел «Ещё» → «Мои устройства», отвяжите старое и войдите снова.",
        Str.LOGIN_FAILED_UNKNOWN_USER to "Этот Telegram-аккаунт нам незнаком. Откройте бота, нажмите «Старт» и попробуйте снова.",
        Str.LOGIN_FAILED_NETWORK to "Не удалось связаться с сервером. Попробуйте ещё раз.",
        Str.ACTION_RETRY to "Попробовать снова",

        Str.LOGIN_NO_BROWSER to "Не удалось открыть браузер. Ссылка: %s",

        Str.LOGIN_DEVICE_LIMIT_TITLE to "Все места для устройств заняты",
        Str.LOGIN_DEVICE_LIMIT_BODY to "Занято %s из %s. Чтобы войти на этом устройстве, отвяжите одно из списка — место освободится сразу.",

        Str.LOGIN_DEVICE_LIMIT_BODY_MANY to "Занято %s из %s — устройств больше, чем позволяет тариф. Чтобы войти здесь, отвяжите %s из списка.",
        Str.LOGIN_DEVICE_LIMIT_REINSTALL_HINT to "Переустанавливали приложение? Прежняя установка этого устройства может быть в списке — её можно отвязать.",
        Str.LOGIN_DEVICE_LIMIT_RETRY_FAILED to "Не удалось завершить вход — проверьте связь и нажмите «Попробовать снова».",
        Str.LOGIN_DEVICE_LIMIT_FREE_TITLE to "Место освободилось",
        Str.LOGIN_DEVICE_LIMIT_FREE_BODY to "Место для этого устройства есть — осталось завершить вход. Нажмите «Попробовать снова».",
        Str.LOGIN_DEVICE_LIMIT_FREE_BUSY to "Место для этого устройства есть — завершаем вход.",
        Str.ACTION_SEND_CODE_AGAIN_IN to "Прислать код ещё раз · через %s с",
        Str.LOGIN_DEVICE_LIMIT_STILL_FULL to "Сервер всё ещё отвечает, что мест нет, хотя в списке место есть. Нажмите «Попробовать снова»; если повторится — напишите на support@helpdesk.example.",

        Str.SETTINGS_TITLE to "Настройки",

        Str.SETTINGS_LANGUAGE to "Язык",
        Str.LANGUAGE_SYSTEM to "Как в системе",
        Str.LANGUAGE_RUSSIAN to "Русский",
        Str.LANGUAGE_ENGLISH to "English",
        Str.SUCCESSOR_TITLE to "Приложение переехало",
        Str.SUCCESSOR_BODY to "Эта версия скоро перестанет работать. Скачайте новую по ссылке.",
        Str.ACTION_OPEN_SUCCESSOR to "Открыть ссылку",

        Str.PROXY_MODE_NOTE to "Режим системного прокси: защищены браузеры и приложения, которые спрашивают системные настройки. При выходе прокси снимается автоматически.",

        Str.CORE_MISSING to "Ядро Xray не найдено: %s",

        Str.CONNECT_FAILED to "Не удалось подключиться. Попробуйте ещё раз.",
        Str.TRAY_TOOLTIP to "OpenDoor VPN — %s",

        Str.NOTIFY_CONNECTED_TITLE to "Подключено",
        Str.NOTIFY_CONNECTED_BODY to "Узел: %s. Российские сайты идут напрямую.",
        Str.NOTIFY_DROPPED_TITLE to "Соединение оборвалось",
        Str.NOTIFY_DROPPED_BODY to "Восстанавливаем туннель. Трафик остановлен, пока он не поднимется.",
        Str.NOTIFY_LOST_TITLE to "Не удалось восстановить",
        Str.NOTIFY_LOST_BODY to "VPN отключён. Откройте OpenDoor, чтобы подключиться заново.",

        Str.TUN_MODE_NOTE to "Режим TUN: через туннель идут ВСЕ программы, включая те, что не спрашивают системные настройки (Telegram Desktop). При выходе маршруты снимаются.",

        Str.CONNECTED_FROM_CACHE to "Подключено по сохранённой копии от %s — сервер не ответил (%s). Узлы и правила могут быть устаревшими; при следующем подключении попробуем снова.",
        Str.ALREADY_RUNNING to "OpenDoor VPN уже был запущен — это его окно. Второй экземпляр не нужен.",

        Str.TUN_REFUSED_NOT_ELEVATED to "Режим TUN выключен: нет прав администратора. Сейчас защищены только браузеры и программы, которые спрашивают системный прокси, — Telegram идёт мимо туннеля. Закройте приложение и запустите его от имени администратора.",
        Str.TUN_REFUSED_SERVICE to "Режим TUN выключен: служба OpenDoor VPN не отвечает. Она ставится вместе с приложением и обычно работает сама; если её нет, переустановите приложение. Сейчас защищены только браузеры и программы, которые спрашивают системный прокси, — Telegram идёт мимо туннеля.",
        Str.TUN_REFUSED_WINTUN_MISSING to "Режим TUN выключен: рядом с ядром нет файла wintun.dll. Сейчас Telegram идёт мимо туннеля.",
        Str.TUN_REFUSED_NO_DEFAULT_ROUTE to "Режим TUN выключен: не удалось разобрать маршруты системы, а без этого включать его опасно — можно остаться совсем без сети. Сейчас Telegram идёт мимо туннеля.",
        Str.TUN_REFUSED_NODE_ADDRESS to "Режим TUN выключен: не у всех узлов удалось определить адрес (%s), а обойти надо все — иначе при смене узла пропадёт сеть. Сейчас Telegram идёт мимо туннеля.",
        Str.TUN_REFUSED_NOT_WINDOWS to "Режим TUN пока есть только на Windows (система: %s).",

        Str.CONNECT_FAILED_REASON to "Не удалось подключиться. %s",
        Str.FAILURE_CONFIG_REJECTED to "Ядро отвергло настройки подключения — повтор не поможет, нужна правка настроек.",
        Str.FAILURE_NEVER_LISTENED to "Ядро запустилось, но так и не начало работать.",
        Str.FAILURE_BINARY_MISSING to "Ядро Xray не найдено.",
        Str.FAILURE_TUN_UNAVAILABLE to "Не удалось включить режим TUN.",
        Str.FAILURE_ROUTES to "Не удалось настроить маршруты.",
        Str.FAILURE_UNKNOWN to "Причина неизвестна.",
        Str.FAILURE_SERVER_REFUSED to "Сервер отказал в подключении.",
        Str.REFUSED_UNAUTHORIZED to "Сеанс недействителен: это устройство отвязано или вход истёк. Войдите заново.",
        Str.REFUSED_SUBSCRIPTION to "Подписка неактивна. Продлите её в боте и попробуйте снова.",
        Str.REFUSED_NOT_FOUND to "Выбранная страна сейчас недоступна. Выберите другую или автовыбор.",
        Str.REFUSED_DEVICE_LIMIT to "Достигнут предел устройств. Отвяжите лишнее в настройках.",
        Str.LOG_LOCATION to "Подробности записаны в файл: %s",

        Str.PROXY_PORT_HINT to "Часть программ системный прокси не спрашивает — Telegram в первую очередь. В его настройках (Продвинутые → Тип соединения) укажите прокси вручную: SOCKS5, %s.",

        Str.PROXY_PORT_CHANGED to "Прежний порт был занят, поэтому прокси сменил адрес на %s. Если вы вписывали старый адрес в Telegram или другую программу — обновите его там.",

        Str.COUNTRY_TITLE to "Страна",
        Str.COUNTRY_AUTO to "Автовыбор — самый быстрый",
        Str.COUNTRY_SPEED to "%s Мбит/с",
        Str.COUNTRY_UNMEASURED to "скорость ещё не мерили",
        Str.COUNTRY_CHANGE_NOTE to "Смена страны переподключает туннель.",
        Str.COUNTRY_LOAD_FAILED to "Не удалось получить список стран. Попробуйте ещё раз.",
        Str.COUNTRY_SPEED_SOURCE to "Скорость — по замерам на похожих подключениях.",
        Str.COUNTRY_WHITELIST_NOTE to "В режиме белых списков вход один — чтобы выбрать страну, смените режим.",

        Str.LOGIN_OR_EMAIL to "или",
        Str.LOGIN_EMAIL_HINT to "Если Telegram не открывается без VPN — войдите по почте: код придёт письмом.",
        Str.LOGIN_EMAIL_LABEL to "Почта",
        Str.LOGIN_CODE_LABEL to "Код из письма",
        Str.ACTION_SEND_CODE to "Прислать код",
        Str.ACTION_SEND_CODE_AGAIN to "Прислать код ещё раз",
        Str.ACTION_SIGN_IN_EMAIL to "Войти",
        Str.LOGIN_CODE_SENT to "Код отправлен на %s. Письмо может идти пару минут.",
        Str.LOGIN_FAILED_BAD_EMAIL to "Этот адрес не подошёл. Одноразовые ящики мы не принимаем — укажите постоянный.",
        Str.LOGIN_FAILED_BAD_CODE to "Код не подошёл. Проверьте его или запросите новый.",
        Str.LOGIN_FAILED_TOO_OFTEN to "Слишком часто. Подождите пару минут и попробуйте снова.",
        Str.GUEST_HINT to "Не открывается Telegram? Включите доступ — через нас пойдёт только он, остальной трафик останется как был.",
        Str.ACTION_GUEST_ON to "Включить доступ к Telegram",
        Str.GUEST_STARTING to "Включаем доступ к Telegram…",
        Str.GUEST_ON to "Доступ к Telegram включён. Откройте бота и подтвердите вход.",
        Str.GUEST_UNAVAILABLE to "Гостевой доступ сейчас недоступен. Войдите по почте.",
        Str.GUEST_FAILED to "Не удалось включить доступ. Попробуйте войти по почте.",
        Str.KILL_SWITCH_WARNING to "Осторожно: на платном Wi-Fi (гостиница, аэропорт, кафе) страница входа провайдера не откроется, пока защита включена — до неё не будет дороги.",
        Str.ACTION_EMAIL_MODE to "Войти по почте",
        Str.ACTION_LINK_TELEGRAM to "Привязать Telegram",
        Str.LINK_TELEGRAM_HINT to "Чтобы вход через бота и вход по почте вели в один аккаунт: ключ, оплата и устройства останутся общими.",
        Str.LINK_TELEGRAM_OK to "Telegram привязан.",
        Str.LINK_TELEGRAM_MERGED to "Telegram привязан. Подписка с этого Telegram перенесена в текущий аккаунт.",

        Str.LINK_TELEGRAM_MERGED_NAMED to "Telegram привязан. Подписка с аккаунта %s перенесена в текущий.",

        Str.LINK_TELEGRAM_CONFLICT to "К аккаунту уже привязан другой Telegram. Отвяжите его в поддержке — молча заменить нельзя, иначе потеряется доступ к прежнему.",

        Str.TRAFFIC_LINE to "↓ %s · ↑ %s · за сессию %s",

        Str.UPDATE_READY to "Доступна версия %s — проверена нашей подписью.",

        Str.ACTION_UPDATE to "Установить и перезапустить",

        Str.SETTINGS_VERSION to "Версия %s",
        Str.ACTION_CHECK_UPDATE to "Проверить обновления",
        Str.UPDATE_CHECKING to "Проверяем…",
        Str.UPDATE_DOWNLOADING to "Скачиваем обновление — это займёт минуту-другую…",
        Str.UPDATE_NONE to "Установлена последняя версия.",
        Str.UPDATE_FAILED to "Не удалось проверить обновления. Попробуйте позже.",

        Str.HOME_TAP_TO_CONNECT to "Нажмите на глобус, чтобы подключиться",
        Str.HOME_TAP_TO_DISCONNECT to "Нажмите на глобус, чтобы отключиться",

        Str.COUNTRY_AUTO_NOTE to "рекомендуем",
        Str.MODE_TITLE to "Режим подключения",

        Str.TAB_HOME to "Главная",
        Str.METRIC_NOW to "Сейчас",
        Str.METRIC_SESSION to "За сессию",
        Str.METRIC_UPTIME to "В сети",
        Str.METRIC_PROXY_UNAVAILABLE to "нет в режиме прокси",
        Str.LINK_SUPPORT to "Поддержка",
        Str.LINK_CHANNEL to "Канал",

        Str.SUBSCRIPTION_UNTIL to "Подписка до %s",
        Str.UPDATE_INSTALLING to "Устанавливаем обновление. Окно закроется и откроется снова само — это займёт до минуты.",

        Str.TRIAL_TITLE to "Пробный период — 3 дня и 5 ГБ бесплатно",
        Str.TRIAL_BODY to "Все страны и режимы, три устройства. Дни считаются с первого подключения, карта не нужна.",
        Str.ACTION_START_TRIAL to "Начать пробный период",
        Str.TRIAL_FAILED to "Не удалось включить пробный период. Попробуйте ещё раз или напишите в поддержку.",
        Str.SUBSCRIPTION_NEEDED_TITLE to "Подписка неактивна",
        Str.SUBSCRIPTION_NEEDED_BODY to "Пробный период уже использован. Оформите подписку — и подключайтесь дальше без ограничений.",
        Str.ACTION_SUBSCRIBE to "Оформить подписку",
        Str.HOME_NO_SUBSCRIPTION_HINT to "Подключение откроется, как только появится подписка",

        Str.LOGIN_QR_HINT to "Telegram только на телефоне? Наведите его камеру на код — бот откроется там, а вход завершится здесь.",

        Str.TELEGRAM_ALREADY_LINKED to "Telegram уже привязан к аккаунту — вы вошли через него, второй раз привязывать не нужно.",

        Str.LOGIN_CONFIRM_TAB_PHONE to "На телефоне",
        Str.LOGIN_CONFIRM_TAB_PC to "На этом компьютере",
        Str.LOGIN_CONFIRM_TAB_THIS_PHONE to "Этот телефон",
        Str.LOGIN_CONFIRM_TAB_OTHER_DEVICE to "Другое устройство",

        Str.LOGIN_QR_HINT_OTHER_DEVICE to "Telegram на другом устройстве? Наведите его камеру на код — бот откроется там, а вход завершится здесь.",
        Str.LOGIN_PC_ACCESS_TITLE to "Сначала — доступ к Telegram",
        Str.LOGIN_PC_ACCESS_BODY to "Провайдер часто блокирует Telegram без VPN — это не поломка приложения. Разрешите нам на минуту подключить ТОЛЬКО Telegram, без входа и без VPN на всё остальное: этого достаточно, чтобы открыть бота и подтвердить вход.",
        Str.LOGIN_PC_ACCESS_TRY_ANYWAY to "Если Telegram у вас и так открывается без нас — попробуйте всё равно:",

        Str.SETTINGS_FULL_TUNNEL_DEGRADED to "Не удалось поднять TUN — сейчас работает через прокси. Нажмите, чтобы попробовать снова.",
        Str.MODE_HELP_BODY to "Авто — сами подбираем то, что подойдёт под вашу сеть прямо сейчас, и меняем на лету, если стало хуже.\n\nОбычный — самый быстрый транспорт. Берите его, если ничего не мешает: подходит почти в любой сети.\n\nУстойчивый — если обычный не соединяется или рвётся: другой транспорт, чуть медленнее, зато держится в сложных сетях.\n\nЧерез белые списки — крайний случай для операторов, которые пропускают только избранные адреса (обычно мобильный интернет).",
        Str.COUNTRY_HELP_BODY to "Автовыбор меряет скорость всех узлов и подключает к самому быстрому прямо сейчас — этого достаточно почти всегда.\n\nВыбирайте страну вручную, если вам нужен конкретный узел — например, сервис работает только с одной страной. Тогда автовыбор перестаёт подстраиваться под вашу сеть, и это стоит понимать заранее.",
        Str.KILL_SWITCH_SYSTEM_ON to "Системная блокировка без VPN включена: защита действует, даже когда приложение закрыто.",
        Str.KILL_SWITCH_SYSTEM_OFF to "Совет: в настройках системы включите «Постоянная VPN» и «Блокировать без VPN» — тогда защита действует и без приложения.",
        Str.ACTION_DELETE_ACCOUNT to "Удалить аккаунт",
        Str.ACTION_CLOSE to "Понятно",

        Str.SIGN_OUT_CONFIRM_TITLE to "Выйти из аккаунта?",
        Str.SIGN_OUT_CONFIRM_BODY to "Если VPN включён, он отключится. Чтобы подключиться снова, нужно будет войти заново.",
        Str.REVOKE_THIS_CONFIRM_TITLE to "Отвязать это устройство?",
        Str.REVOKE_THIS_CONFIRM_BODY to "Место освободится для другого устройства, а на этом приложение выйдет из аккаунта. Если VPN включён, он отключится.",
        Str.ACTION_CANCEL to "Отмена",
        Str.DEVICE_REVOKE_FAILED to "Не удалось отвязать устройство. Ничего не изменилось — попробуйте ещё раз.",
        Str.REVOKE_OTHER_CONFIRM_TITLE to "Отвязать «%s»?",
        Str.REVOKE_OTHER_CONFIRM_BODY to "На нём приложение перестанет подключаться, а место освободится для другого устройства.",
        Str.DEVICE_REVOKING to "Отвязываем…",
    )

    /**
     * The English table, in the same key order as the Russian one so the two can be compared line
     * by line. A few values are deliberately identical across both tables. LANGUAGE_RUSSIAN and
     * LANGUAGE_ENGLISH are each written in their own language, so the language picker shows the
     * same two labels whichever language is active. APP_TITLE and TRAY_TOOLTIP's prefix are also
     * identical. Keep the placeholder count and order matching the Russian entry whenever a
     * template here is changed.
     */
    private val en = mapOf(
        Str.APP_TITLE to "OpenDoor VPN",

        Str.STATE_SIGNED_OUT to "Signed out",
        Str.STATE_SIGNED_IN to "Subscription inactive",
        Str.STATE_IDLE to "Disconnected",
        Str.STATE_CONNECTING to "Connecting…",
        Str.STATE_CONNECTED to "Connected",
        Str.STATE_RECONNECTING to "Reconnecting…",
        Str.STATE_CONNECTED_PARTIAL to "Connected via system proxy — some apps bypass the VPN",

        Str.ACTION_CONNECT to "Connect",
        Str.ACTION_DISCONNECT to "Disconnect",
        Str.ACTION_SETTINGS to "Settings",
        Str.ACTION_BACK to "Back",
        Str.ACTION_QUIT to "Quit",

        Str.SETTINGS_AUTOCONNECT to "Connect on launch",
        Str.SETTINGS_AUTOCONNECT_HINT to "Off by default: on a work network the tunnel can block access to internal resources.",
        Str.SETTINGS_AUTOSTART to "Start with Windows",
        Str.SETTINGS_AUTOSTART_HINT to "Otherwise you have to remember to turn the VPN on after every restart.",

        Str.MODE_AUTO to "Auto",
        Str.MODE_AUTO_HINT to "We pick for your network",
        Str.MODE_FAST to "Normal",
        Str.MODE_FAST_HINT to "Top speed. Right in most networks",
        Str.MODE_STEADY to "Steady",
        Str.MODE_STEADY_HINT to "When Normal will not connect or keeps dropping",
        Str.MODE_WHITELIST to "Whitelist entry",
        Str.MODE_WHITELIST_HINT to "When the carrier only lets a short list through",
        Str.MODE_WHITELIST_UNAVAILABLE to "No such entry right now — pick another mode",
        Str.UPDATE_START_FAILED to "Could not start the installer — most likely the administrator prompt was not confirmed. Try again, or run the file by hand from the app download folder.",

        Str.UPDATE_REQUIRED to "This version is no longer supported — %s is required. Connecting is unavailable until the app updates.",
        Str.UPDATE_REQUIRED_HINT to "Update the app to connect",
        Str.FAILURE_TUNNEL_DEAD to "The tunnel came up but carries no traffic — the node is not answering. Retrying lands in the same place: pick another country or mode.",

        Str.SETTINGS_DEVICES to "Devices",
        Str.DEVICES_SUMMARY to "%s of %s in use",
        Str.DEVICES_LOAD_FAILED to "Could not load the device list.",
        Str.DEVICE_THIS_ONE to "This device",
        Str.DEVICE_SEEN to "%s · last seen %s",
        Str.DEVICE_NEVER_SEEN to "%s · never connected",
        Str.ACTION_REVOKE_DEVICE to "Unlink",
        Str.ACTION_REVOKE_THIS_DEVICE to "Unlink and sign out",

        Str.FOREIGN_VPN_WARNING to "Another VPN seems to be running: %s. Two tunnels at once get in each other's way — turn it off if something will not open.",

        Str.PRIVACY_TITLE to "What we know about you",
        Str.PRIVACY_BODY to "Nothing extra. We keep no traffic logs and do not store where you go. The app sends only technical data: a connection failure code, country and carrier, node and speed — no site addresses, no names. Everything that leaves can be seen in Settings → Diagnostics.",

        Str.SETTINGS_TRUSTED_TITLE to "Trusted networks",
        Str.SETTINGS_TRUSTED_HINT to "On a trusted network auto-connect does not start the VPN: at home or at work it gets in the way of local devices. You can always connect by hand.",
        Str.TRUSTED_CURRENT to "Now: %s",
        Str.TRUSTED_NO_NETWORK to "You are not on Wi‑Fi right now — only a wireless network can be trusted.",
        Str.TRUSTED_NAME_HIDDEN to "You are on Wi‑Fi, but Windows does not give the app its name. In location settings, turn on location services and location access for apps, including desktop apps — then the network can be marked trusted.",
        Str.ACTION_OPEN_SYSTEM_SETTINGS to "Open Windows settings",
        Str.TRUSTED_TOGGLE to "Do not auto-connect on this network",
        Str.ACTION_FORGET_NETWORK to "Forget",

        Str.SETTINGS_DIAGNOSTICS to "Diagnostics",
        Str.SETTINGS_DIAGNOSTICS_HINT to "This is everything that goes to support. No site addresses and nothing about what you opened — only nodes, measurements, failure reasons and what you switched.",
        Str.ACTION_COPY_REPORT to "Copy",
        Str.ACTION_SAVE_REPORT to "Save to file",
        Str.REPORT_COPIED to "Report copied — paste it into the support chat.",
        Str.REPORT_SAVED to "Saved: %s",
        Str.REPORT_FILE_NAME to "OpenDoor-diagnostics",
        Str.REPORT_SHARE_SUBJECT to "OpenDoor VPN — support report",

        Str.SETTINGS_APP_SECTION to "App",
        Str.SETTINGS_ACCOUNT_SECTION to "Account",
        Str.SETTINGS_CONNECTION_SECTION to "Connection",

        Str.SETTINGS_FULL_TUNNEL to "Protect every app, TUN mode",
        Str.SETTINGS_FULL_TUNNEL_HINT to "All computer traffic goes through the VPN. Without it only browsers and apps that consult the system settings are protected — Telegram, for one, does not, and goes direct. If the full mode turns out to be unavailable, the app falls back to the previous one and says why.",

        Str.SETTINGS_KILL_SWITCH to "Block traffic when the VPN drops, Kill Switch mode",
        Str.SETTINGS_KILL_SWITCH_HINT to "If the connection to the node breaks, the internet stops until it comes back. Without this, traffic would go out directly and you would not notice.",

        Str.CLOSE_TITLE to "Minimise to the notification area?",
        Str.CLOSE_BODY to "The connection stays up and you remain protected. The app keeps running in the notification area — it shows the status, and you can disconnect from there.",
        Str.CLOSE_BODY_IDLE to "The app keeps running in the notification area — you can open it again and connect from there.",
        Str.CLOSE_REMEMBER to "Do not ask again",
        Str.ACTION_HIDE to "Minimise",

        Str.NODE_LABEL to "Node: %s",
        Str.NODE_NONE to "No node selected",

        Str.LOGIN_TITLE to "Sign in",
        Str.LOGIN_INTRO to "The app shows a number and you pick the same one in the bot — that is how nobody signs into your account instead of you.",
        Str.ACTION_SIGN_IN to "Sign in with Telegram",
        Str.ACTION_SIGN_OUT to "Sign out",
        Str.LOGIN_STARTING to "Requesting a code…",
        Str.LOGIN_VERIFY_PROMPT to "Pick this number in the bot — that is how we know it is you:",
        Str.LOGIN_VERIFY_HINT to "If the bot does not offer this number, someone else started this sign-in. Pick nothing and close the bot.",
        Str.ACTION_OPEN_BOT to "Open the bot",
        Str.LOGIN_WAITING to "Waiting for your confirmation in the bot…",
        Str.LOGIN_SECONDS_LEFT to "The code is valid for %s s",
        Str.LOGIN_REGISTERING to "Registering this device…",

        Str.LOGIN_FAILED_TIMED_OUT to "The code expired. Start the sign-in again.",
        Str.LOGIN_FAILED_DEVICE_LIMIT to "You are out of device slots. Open the bot, go to More → My devices, unlink an old one and sign in again.",
        Str.LOGIN_FAILED_UNKNOWN_USER to "We do not know this Telegram account. Open the bot, press Start and try again.",
        Str.LOGIN_FAILED_NETWORK to "Could not reach the server. Please try again.",
        Str.ACTION_RETRY to "Try again",

        Str.LOGIN_NO_BROWSER to "Could not open a browser. The link: %s",

        Str.LOGIN_DEVICE_LIMIT_TITLE to "All device slots are taken",
        Str.LOGIN_DEVICE_LIMIT_BODY to "%s of %s in use. To sign in on this device, unlink one from the list — the slot frees up right away.",

        Str.LOGIN_DEVICE_LIMIT_BODY_MANY to "%s of %s in use — more devices than your plan allows. To sign in here, unlink %s from the list.",
        Str.LOGIN_DEVICE_LIMIT_REINSTALL_HINT to "Reinstalled the app? The old install on this device may be in the list — you can unlink it.",
        Str.LOGIN_DEVICE_LIMIT_RETRY_FAILED to "Could not finish signing in — check your connection and press Try again.",
        Str.LOGIN_DEVICE_LIMIT_FREE_TITLE to "A slot is free",
        Str.LOGIN_DEVICE_LIMIT_FREE_BODY to "There is room for this device — just finish signing in. Press Try again.",
        Str.LOGIN_DEVICE_LIMIT_FREE_BUSY to "There is room for this device — finishing sign-in.",
        Str.ACTION_SEND_CODE_AGAIN_IN to "Send the code again · in %s s",
        Str.LOGIN_DEVICE_LIMIT_STILL_FULL to "The server still says there is no free slot, though the list shows one. Press Try again; if it happens again, write to support@helpdesk.example.",

        Str.SETTINGS_TITLE to "Settings",

        Str.SETTINGS_LANGUAGE to "Language",
        Str.LANGUAGE_SYSTEM to "Same as the system",
        Str.LANGUAGE_RUSSIAN to "Русский",
        Str.LANGUAGE_ENGLISH to "English",
        Str.SUCCESSOR_TITLE to "The app has moved",
        Str.SUCCESSOR_BODY to "This version will stop working soon. Download the new one.",
        Str.ACTION_OPEN_SUCCESSOR to "Open the link",

        Str.PROXY_MODE_NOTE to "System proxy mode: browsers and apps that follow the system settings are covered. The proxy is restored automatically when you quit.",

        Str.CORE_MISSING to "The Xray core was not found: %s",

        Str.CONNECT_FAILED to "Could not connect. Please try again.",
        Str.TRAY_TOOLTIP to "OpenDoor VPN — %s",

        Str.NOTIFY_CONNECTED_TITLE to "Connected",
        Str.NOTIFY_CONNECTED_BODY to "Node: %s. Russian sites go direct.",
        Str.NOTIFY_DROPPED_TITLE to "Connection dropped",
        Str.NOTIFY_DROPPED_BODY to "Restoring the tunnel. Traffic is held until it is back.",
        Str.NOTIFY_LOST_TITLE to "Could not restore",
        Str.NOTIFY_LOST_BODY to "VPN is off. Open OpenDoor to connect again.",

        Str.TUN_MODE_NOTE to "TUN mode: EVERY program goes through the tunnel, including the ones that ignore the system settings (Telegram Desktop). Routes are removed when you quit.",

        Str.CONNECTED_FROM_CACHE to "Connected from a saved copy dated %s — the server did not answer (%s). Nodes and rules may be stale; we will try again on the next connection.",
        Str.ALREADY_RUNNING to "OpenDoor VPN was already running — this is its window. A second copy is not needed.",

        Str.TUN_REFUSED_NOT_ELEVATED to "TUN mode is off: no administrator rights. Right now only browsers and programs that follow the system proxy are covered — Telegram goes outside the tunnel. Quit and start the app as administrator.",
        Str.TUN_REFUSED_SERVICE to "TUN mode is off: the OpenDoor VPN service is not answering. It is installed together with the app and normally runs on its own; if it is missing, reinstall the app. Right now only browsers and programs that follow the system proxy are covered — Telegram goes outside the tunnel.",
        Str.TUN_REFUSED_WINTUN_MISSING to "TUN mode is off: wintun.dll is not next to the core. Telegram currently goes outside the tunnel.",
        Str.TUN_REFUSED_NO_DEFAULT_ROUTE to "TUN mode is off: the system routing table could not be read, and turning it on blind risks losing all networking. Telegram currently goes outside the tunnel.",
        Str.TUN_REFUSED_NODE_ADDRESS to "TUN mode is off: some nodes have no usable address (%s), and all of them must be excluded — otherwise switching nodes would kill networking. Telegram currently goes outside the tunnel.",
        Str.TUN_REFUSED_NOT_WINDOWS to "TUN mode is Windows-only for now (system: %s).",

        Str.CONNECT_FAILED_REASON to "Could not connect. %s",
        Str.FAILURE_CONFIG_REJECTED to "The core rejected the connection settings — retrying will not help.",
        Str.FAILURE_NEVER_LISTENED to "The core started but never began working.",
        Str.FAILURE_BINARY_MISSING to "The Xray core was not found.",
        Str.FAILURE_TUN_UNAVAILABLE to "TUN mode could not be turned on.",
        Str.FAILURE_ROUTES to "The routes could not be set up.",
        Str.FAILURE_UNKNOWN to "The reason is unknown.",
        Str.FAILURE_SERVER_REFUSED to "The server refused the connection.",
        Str.REFUSED_UNAUTHORIZED to "The session is no longer valid: this device was unlinked or the sign-in expired. Sign in again.",
        Str.REFUSED_SUBSCRIPTION to "The subscription is inactive. Renew it in the bot and try again.",
        Str.REFUSED_NOT_FOUND to "The chosen country is not available right now. Pick another one or Auto.",
        Str.REFUSED_DEVICE_LIMIT to "The device limit is reached. Unlink one in Settings.",
        Str.LOG_LOCATION to "Details were written to: %s",

        Str.PROXY_PORT_HINT to "Some apps ignore the system proxy — Telegram first among them. In its settings (Advanced → Connection type) set the proxy manually: SOCKS5, %s.",

        Str.PROXY_PORT_CHANGED to "The previous port was taken, so the proxy moved to %s. If you typed the old address into Telegram or another program, update it there.",

        Str.COUNTRY_TITLE to "Country",
        Str.COUNTRY_AUTO to "Automatic — fastest",
        Str.COUNTRY_SPEED to "%s Mbps",
        Str.COUNTRY_UNMEASURED to "speed not measured yet",
        Str.COUNTRY_CHANGE_NOTE to "Changing the country reconnects the tunnel.",
        Str.COUNTRY_LOAD_FAILED to "Could not load the country list. Please try again.",
        Str.COUNTRY_SPEED_SOURCE to "Speed comes from measurements on similar connections.",
        Str.COUNTRY_WHITELIST_NOTE to "Whitelist entry mode has a single way in — switch modes to pick a country.",

        Str.LOGIN_OR_EMAIL to "or",
        Str.LOGIN_EMAIL_HINT to "If Telegram will not open without a VPN, sign in by email — we will send you a code.",
        Str.LOGIN_EMAIL_LABEL to "Email",
        Str.LOGIN_CODE_LABEL to "Code from the email",
        Str.ACTION_SEND_CODE to "Send the code",
        Str.ACTION_SEND_CODE_AGAIN to "Send the code again",
        Str.ACTION_SIGN_IN_EMAIL to "Sign in",
        Str.LOGIN_CODE_SENT to "The code went to %s. The email can take a couple of minutes.",
        Str.LOGIN_FAILED_BAD_EMAIL to "That address did not work. Disposable mailboxes are not accepted — use a permanent one.",
        Str.LOGIN_FAILED_BAD_CODE to "That code did not match. Check it or ask for a new one.",
        Str.LOGIN_FAILED_TOO_OFTEN to "Too often. Wait a couple of minutes and try again.",
        Str.GUEST_HINT to "Telegram will not open? Turn on access — only Telegram goes through us, the rest of your traffic stays as it was.",
        Str.ACTION_GUEST_ON to "Turn on access to Telegram",
        Str.GUEST_STARTING to "Turning on access to Telegram…",
        Str.GUEST_ON to "Access to Telegram is on. Open the bot and confirm the sign-in.",
        Str.GUEST_UNAVAILABLE to "Guest access is not available right now. Sign in by email.",
        Str.GUEST_FAILED to "Could not turn on access. Try signing in by email.",
        Str.KILL_SWITCH_WARNING to "Careful: on paid Wi-Fi (hotel, airport, cafe) the provider sign-in page will not open while this is on — there will be no route to it.",
        Str.ACTION_EMAIL_MODE to "Sign in by email",
        Str.ACTION_LINK_TELEGRAM to "Link Telegram",
        Str.LINK_TELEGRAM_HINT to "So the bot sign-in and the email sign-in lead to one account: the key, the payment and the devices stay shared.",
        Str.LINK_TELEGRAM_OK to "Telegram is linked.",
        Str.LINK_TELEGRAM_MERGED to "Telegram is linked. The subscription from that Telegram moved into this account.",

        Str.LINK_TELEGRAM_MERGED_NAMED to "Telegram is linked. The subscription from %s moved into this account.",

        Str.LINK_TELEGRAM_CONFLICT to "Another Telegram is already linked to this account. Ask support to unlink it — replacing it silently would lose access to the previous one.",

        Str.TRAFFIC_LINE to "↓ %s · ↑ %s · session %s",

        Str.UPDATE_READY to "Version %s is available — verified by our signature.",

        Str.ACTION_UPDATE to "Install and restart",

        Str.SETTINGS_VERSION to "Version %s",
        Str.ACTION_CHECK_UPDATE to "Check for updates",
        Str.UPDATE_CHECKING to "Checking…",
        Str.UPDATE_DOWNLOADING to "Downloading the update — this takes a minute or two…",
        Str.UPDATE_NONE to "You are on the latest version.",
        Str.UPDATE_FAILED to "Could not check for updates. Try again later.",

        Str.HOME_TAP_TO_CONNECT to "Tap the globe to connect",
        Str.HOME_TAP_TO_DISCONNECT to "Tap the globe to disconnect",

        Str.COUNTRY_AUTO_NOTE to "recommended",
        Str.MODE_TITLE to "Connection mode",

        Str.TAB_HOME to "Home",
        Str.METRIC_NOW to "Now",
        Str.METRIC_SESSION to "This session",
        Str.METRIC_UPTIME to "Online",
        Str.METRIC_PROXY_UNAVAILABLE to "n/a in proxy mode",
        Str.LINK_SUPPORT to "Support",
        Str.LINK_CHANNEL to "Channel",

        Str.SUBSCRIPTION_UNTIL to "Subscription until %s",
        Str.UPDATE_INSTALLING to "Installing the update. The window will close and reopen on its own — this takes up to a minute.",

        Str.TRIAL_TITLE to "Free trial — 3 days and 5 GB",
        Str.TRIAL_BODY to "Every country and mode, three devices. The days count from your first connection; no card needed.",
        Str.ACTION_START_TRIAL to "Start free trial",
        Str.TRIAL_FAILED to "Could not start the trial. Try again or contact support.",
        Str.SUBSCRIPTION_NEEDED_TITLE to "Subscription inactive",
        Str.SUBSCRIPTION_NEEDED_BODY to "The free trial has already been used. Subscribe to keep connecting without limits.",
        Str.ACTION_SUBSCRIBE to "Subscribe",
        Str.HOME_NO_SUBSCRIPTION_HINT to "Connecting opens up as soon as there is a subscription",

        Str.LOGIN_QR_HINT to "Telegram only on your phone? Point its camera at the code — the bot opens there and the sign-in completes here.",

        Str.TELEGRAM_ALREADY_LINKED to "Telegram is already linked — you signed in through it, no need to link it again.",

        Str.LOGIN_CONFIRM_TAB_PHONE to "On your phone",
        Str.LOGIN_CONFIRM_TAB_PC to "On this computer",
        Str.LOGIN_CONFIRM_TAB_THIS_PHONE to "This phone",
        Str.LOGIN_CONFIRM_TAB_OTHER_DEVICE to "Other device",

        Str.LOGIN_QR_HINT_OTHER_DEVICE to "Telegram on another device? Point its camera at the code — the bot opens there and the sign-in completes here.",
        Str.LOGIN_PC_ACCESS_TITLE to "First — access to Telegram",
        Str.LOGIN_PC_ACCESS_BODY to "Your provider often blocks Telegram without a VPN — that's not a bug in the app. Let us switch on ONLY Telegram for a minute, no sign-in and no VPN on anything else: that's enough to open the bot and confirm the sign-in.",
        Str.LOGIN_PC_ACCESS_TRY_ANYWAY to "If Telegram already opens for you without us — try it anyway:",

        Str.SETTINGS_FULL_TUNNEL_DEGRADED to "TUN did not come up — running through a fallback proxy right now. Tap to try again.",
        Str.MODE_HELP_BODY to "Auto — we pick what suits your network right now, and switch on the fly if it gets worse.\n\nNormal — the fastest transport. Use it unless something is blocking it: works in almost any network.\n\nSteady — if Normal won't connect or keeps dropping: a different transport, a bit slower but holds up in tricky networks.\n\nVia whitelists — a last resort for carriers that only let through a short list of addresses (usually mobile data).",
        Str.COUNTRY_HELP_BODY to "Auto-select measures every node's speed and connects to the fastest one right now — that's enough almost always.\n\nPick a country by hand if you need a specific node — say, a service that only works with one country. Auto-select then stops adapting to your network, and it's worth knowing that going in.",
        Str.KILL_SWITCH_SYSTEM_ON to "System-wide blocking without VPN is on: protection holds even when the app is closed.",
        Str.KILL_SWITCH_SYSTEM_OFF to "Tip: turn on Always-on VPN and Block connections without VPN in system settings, so protection holds without the app.",
        Str.ACTION_DELETE_ACCOUNT to "Delete account",
        Str.ACTION_CLOSE to "Got it",

        Str.SIGN_OUT_CONFIRM_TITLE to "Sign out?",
        Str.SIGN_OUT_CONFIRM_BODY to "If the VPN is on, it will disconnect. To connect again, you will need to sign in again.",
        Str.REVOKE_THIS_CONFIRM_TITLE to "Unlink this device?",
        Str.REVOKE_THIS_CONFIRM_BODY to "Its slot will be freed for another device, and the app on this one will sign out. If the VPN is on, it will disconnect.",
        Str.ACTION_CANCEL to "Cancel",
        Str.DEVICE_REVOKE_FAILED to "Could not unlink the device. Nothing changed — try again.",
        Str.REVOKE_OTHER_CONFIRM_TITLE to "Unlink %s?",
        Str.REVOKE_OTHER_CONFIRM_BODY to "The app on it will stop connecting, and its slot will be freed for another device.",
        Str.DEVICE_REVOKING to "Unlinking…",
    )

    /**
     * Declared after ru and en because an object's properties are initialized in the order they
     * appear. Placed above them, this mapOf would read the two tables before they exist. The map
     * holds only RU and EN, so a LanguageChoice outside these two would fail the first getValue in
     * get. It is internal rather than private, so code elsewhere in this module can read the raw
     * tables without going through get.
     */
    internal val tables: Map<LanguageChoice, Map<Str, String>> = mapOf(LanguageChoice.RU to ru, LanguageChoice.EN to en)
}

/**
 * Resolves the active language.
 * [preference] is the saved setting; [systemLanguage] is the OS tag
 * (e.g. "ru-RU", "en-US") used only for [LanguagePreference.SYSTEM].
 */
fun languageFor(preference: LanguagePreference, systemLanguage: String): LanguageChoice =
    when (preference) {
        // An explicit choice ignores systemLanguage entirely, so the operating-system tag only
        // matters for the SYSTEM preference. This when has no else branch, so it compiles only
        // while its three branches cover every LanguagePreference value. Adding a new preference
        // value forces a decision here.
        LanguagePreference.RUSSIAN -> LanguageChoice.RU
        // Same as the Russian branch: the saved choice wins, whatever language the operating
        // system reports.
        LanguagePreference.ENGLISH -> LanguageChoice.EN
        // Only the first two letters are tested, after lowercasing. Kotlin's lowercase() is
        // locale-invariant, so the test does not depend on the machine's own locale rules. Region
        // and separator style do not matter: "ru-RU", "RU", "ru_UA" and "ru" all match.
        LanguagePreference.SYSTEM ->
            if (systemLanguage.lowercase().startsWith("ru")) {
                // Reached for tags like "ru-RU" or "Ru-by", which lowercase to text starting with
                // "ru".
                LanguageChoice.RU
            } else {
                // English is the fallback for every other tag, including an empty one. For
                // example, "uk-UA", "de-DE" and "" all resolve to EN, because none of them starts
                // with "ru".
                LanguageChoice.EN
            }
    }

/** Composition-side convenience: `lang.text(Str.ACTION_CONNECT)`. */
fun LanguageChoice.text(key: Str, vararg args: Any): String =
    AppStrings.get(this, key, *args)

/** Top-level form of [AppStrings.get]: `text(language, Str.ACTION_CONNECT)`. */
@JvmName("textFor")
fun text(language: LanguageChoice, key: Str, vararg args: Any): String =
    AppStrings.get(language, key, *args)
