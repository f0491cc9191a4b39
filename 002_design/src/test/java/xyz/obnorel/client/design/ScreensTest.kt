/*
 * Drives the shared Home and Settings composables headlessly with the Compose UI test runner,
 * using hand-built models and callbacks that append a short tag to a list. Each test clicks
 * through its screen in a fixed order and then compares the whole list, so the order of the clicks
 * is the order the assertions expect. Texts that depend on a key, such as dialog bodies and
 * titles, are looked up for English, the same language the screens are given.
 */
package xyz.obnorel.client.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.v2.runComposeUiTest
import xyz.obnorel.client.design.present.AUTO_COUNTRY
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ScreensTest {
    /**
     * Every localised lookup below uses this same choice, so the texts checked match what the
     * screens render.
     */
    private val en = LanguageChoice.EN

    @Test
    fun homeConnectsChoosesCountryOpensHelpAndTogglesKillSwitch() {
        val model = HomeModel(
            state = GlobeState.CONNECTED, headline = "Germany", headlineFlag = "DE", hint = "Tap to disconnect",
            statusText = "Protected", subscription = "Paid until 1 June",
            modes = listOf(ModeOption("SMART", "Smart", "Only blocked sites", "✦", Color.Green, selected = true)),
            countries = listOf(
                CountryOption(AUTO_COUNTRY, "Auto", null, selected = false),
                CountryOption("Netherlands", "Netherlands", "80 Mbit/s", selected = true, flagCode = "NL"),
            ),
            speed = "12 Mbit/s", sessionVolume = "3.1 MB", uptime = "00:42",
            killSwitch = KillSwitch(false, "Kill switch", "Blocks traffic without the tunnel"),
            modesTitle = "Mode", countriesTitle = "Country", settingsTabLabel = "Settings",
        )
        // Each recording callback appends one tag here; the final assertEquals checks both which
        // callbacks fired and in what order.
        val calls = mutableListOf<String>()
        runComposeUiTest {
            setContent {
                // The arguments are positional: the recording lambdas are tagged as toggle, mode,
                // country, kill switch and settings, and the four empty ones between them are
                // never checked.
                HomeScreen(
                    model, en, { calls += "toggle" }, { calls += "mode $it" }, { calls += "country $it" },
                    { calls += "kill $it" }, {}, {}, {}, {}, { calls += "settings" },
                )
            }
            onNodeWithText("Protected").assertExists()
            onNodeWithText("12 Mbit/s").assertExists()
            onNodeWithTag(HOME_GLOBE_TAG).performClick()
            // The model starts with the kill switch off, so one click is expected to report true.
            onNodeWithText("Kill switch").performScrollTo().performClick()
            // The Auto row carries AUTO_COUNTRY as its id, yet the recorded call is "country
            // null", so choosing Auto must reach the callback as null.
            onNodeWithText("Auto").performScrollTo().performClick()
            onNodeWithText("Netherlands").performClick()
            // Two nodes show a question mark; the second opens the country help dialog, which must
            // appear and then vanish after Close.
            onAllNodesWithText("?")[1].performScrollTo().performClick()
            onNodeWithText(text(en, Str.COUNTRY_HELP_BODY)).assertExists()
            onNodeWithText(text(en, Str.ACTION_CLOSE)).performClick()
            onNodeWithText(text(en, Str.COUNTRY_HELP_BODY)).assertDoesNotExist()
            onNodeWithText("Settings").performScrollTo().performClick()
            // Mode is never clicked, and opening and closing the help dialog fires no recorded
            // callback, so exactly these five entries are expected.
            assertEquals(listOf("toggle", "kill true", "country null", "country Netherlands", "settings"), calls)
        }
    }

    @Test
    fun settingsTogglesSwitchAndUnlinksOtherDeviceAfterConfirmation() {
        // The other device gets a confirm text built for its name, which is the title the dialog
        // must show; this device gets its own confirm text.
        val model = SettingsModel(
            title = "Settings", backLabel = "Back", connectionTitle = "Connection",
            switches = listOf(SwitchItem("autostart", "Start with Windows", "Launch at sign-in", checked = false)),
            appTitle = "App", versionLine = "Version 1.4.0", checkUpdateLabel = "Check", updateStatus = "Up to date",
            languageTitle = "Language", languages = listOf(ChoiceItem("ENGLISH", "English", true)),
            devices = DevicesBlock(
                "Devices", "2 of 3",
                listOf(
                    DeviceItem(1, "This device", "windows", isThisDevice = true, revokeLabel = "Sign out here"),
                    DeviceItem(2, "Laptop", "windows, seen 06.06.2026", isThisDevice = false, revokeLabel = "Remove",
                        revokeConfirm = revokeOtherDeviceConfirmText(en, "Laptop")),
                ),
                revokeThisConfirm = revokeThisDeviceConfirmText(en),
            ),
        )
        val calls = mutableListOf<String>()
        runComposeUiTest {
            setContent {
                // Only the switch callback (id and new state) and the revoke callback (device id)
                // record anything; the other thirteen are empty.
                SettingsScreen(
                    model, {}, { id, on -> calls += "$id $on" }, {}, {}, {}, {}, {}, {}, {}, {},
                    { calls += "revoke $it" }, {}, {}, {},
                )
            }
            onNodeWithText("Version 1.4.0").assertExists()
            onNodeWithText("Up to date").assertExists()
            onNodeWithText("Start with Windows").performClick()
            // Tapping Remove must not revoke yet, only open the confirm dialog, so the list still
            // holds just the switch entry.
            onNodeWithText("Remove").performScrollTo().performClick()
            assertEquals(listOf("autostart true"), calls)
            onNodeWithText(text(en, Str.REVOKE_OTHER_CONFIRM_TITLE, "Laptop")).assertExists()
            // Confirming must call revoke with the other device's id, 2, and close the dialog.
            onNodeWithTag(CONFIRM_ACTION_TAG).performClick()
            onNodeWithTag(CONFIRM_ACTION_TAG).assertDoesNotExist()
            assertEquals(listOf("autostart true", "revoke 2"), calls)
        }
    }
}
