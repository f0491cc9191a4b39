package xyz.obnorel.client.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.obnorel.client.design.present.AUTO_COUNTRY
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text

/** UI tests press the globe (the connect/disconnect target) by this tag. */
const val HOME_GLOBE_TAG = "home-globe"

/**
 * The home screen: header links, the globe (its click is [onToggleConnection]; the app's
 * buttonAction decides connect or disconnect), status lines, metrics, offers and the mode and
 * country cards. [onSelectCountry] gets null for the Auto row. The help explainers are local.
 */
@Composable
fun HomeScreen(
    model: HomeModel,
    language: LanguageChoice,
    onToggleConnection: () -> Unit,
    onSelectMode: (String) -> Unit,
    onSelectCountry: (String?) -> Unit,
    onKillSwitchChange: (Boolean) -> Unit,
    onUpdate: () -> Unit,
    onOffer: () -> Unit,
    onSupport: () -> Unit,
    onChannel: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Title and body of the open help explainer, or null.
    var help by remember { mutableStateOf<Pair<String, Str>?>(null) }
    Column(
        modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            BrandRow()
            Spacer(Modifier.weight(1f))
            IconLink(model.supportLabel, onSupport, glyph = headsetIconLinkGlyph)
            if (model.channelAvailable) {
                IconLink(model.channelLabel, onChannel, glyph = megaphoneIconLinkGlyph)
                if (model.channelBadge > 0) Text("${model.channelBadge}", color = Palette.brass, fontSize = 11.sp)
            }
        }
        Globe(
            model.state,
            Modifier.size(GlobeMinSize.width.dp).testTag(HOME_GLOBE_TAG).clickable(onClick = onToggleConnection),
            origin = model.origin,
            node = model.node,
            originLabel = model.originLabel,
            originFlag = model.originFlag,
            nodeLabel = model.nodeLabel,
            nodeFlag = model.nodeFlag,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            model.headlineFlag?.let { Flag(it) }
            Text(model.headline, color = Palette.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
        val chipColour = when {
            model.partial -> Palette.warn
            model.state == GlobeState.CONNECTED -> Palette.jade
            model.state == GlobeState.CONNECTING -> Palette.brass
            else -> Palette.inkMuted
        }
        StatusChip(model.statusText, chipColour)
        Text(model.hint, color = Palette.inkMuted, fontSize = 13.sp)
        Text(model.subscription, color = Palette.inkMuted, fontSize = 12.sp)
        model.reason?.let { Text(it, color = Palette.warn, fontSize = 13.sp) }
        model.error?.let { Text(it, color = Palette.fail, fontSize = 13.sp) }
        model.attention.forEach { Text(it, color = Palette.warn, fontSize = 13.sp) }
        model.notices.forEach { Text(it, color = Palette.inkMuted, fontSize = 12.sp) }
        // In proxy mode the speed and session volume carry the explanation; the uptime still shows.
        val unavailable = model.metricsUnavailable
        if (unavailable != null || model.speed != null || model.sessionVolume != null || model.uptime != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Metric(model.metricNowLabel, model.speed ?: unavailable ?: "—")
                Metric(model.metricSessionLabel, model.sessionVolume ?: unavailable ?: "—")
                Metric(model.metricUptimeLabel, model.uptime ?: "—")
            }
        }
        val wide = Modifier.widthIn(max = 520.dp).fillMaxWidth()
        model.update?.let { update ->
            Card(modifier = wide) {
                Text(update.text, color = if (update.blocking) Palette.warn else Palette.ink, fontSize = 13.sp)
                Button(onClick = onUpdate) { Text(update.action) }
            }
        }
        model.offer?.let { offer ->
            Card(offer.title, wide) {
                Text(offer.body, color = Palette.ink, fontSize = 13.sp)
                if (offer.busy) WaitingDots(Modifier.padding(8.dp)) else Button(onClick = onOffer) { Text(offer.action) }
                offer.error?.let { Text(it, color = Palette.fail, fontSize = 12.sp) }
            }
        }
        model.killSwitch?.let { ks ->
            Card(modifier = wide) {
                SwitchRow(ks.label, ks.hint ?: "", ks.enabled, warning = ks.warning, onChange = onKillSwitchChange)
            }
        }
        Card(model.modesTitle, wide, hint = { help = model.modesTitle to Str.MODE_HELP_BODY }) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for (mode in model.modes) {
                    ChoiceRow(
                        mode.name, mode.explanation, mode.selected, mode.accent, mode.glyph,
                        enabled = mode.enabled, onClick = { onSelectMode(mode.id) },
                    )
                }
            }
        }
        Card(model.countriesTitle, wide, hint = { help = model.countriesTitle to Str.COUNTRY_HELP_BODY }) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                model.countriesNote?.let { Text(it, color = Palette.inkMuted, fontSize = 12.sp) }
                for (country in model.countries) {
                    CountryRow(
                        country.name, country.speed, country.selected,
                        note = country.note, current = country.current, enabled = country.enabled,
                        flag = { Flag(country.flagCode) },
                        onClick = { onSelectCountry(country.id.takeUnless { it == AUTO_COUNTRY }) },
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = {}, enabled = false) { Text(model.homeTabLabel) }
            TextButton(onClick = onOpenSettings) { Text(model.settingsTabLabel) }
        }
    }
    help?.let { (title, body) ->
        HelpDialog(title, text(language, body), text(language, Str.ACTION_CLOSE)) { help = null }
    }
}
