/*
 * Runs the calculator screen: every key is bound to a lambda that edits the ExpressionVO of the
 * active FractionCalculatorService, after which errors become short messages and the expression
 * views, decimal result and power-mode highlighting are redrawn. Two services exist, main and
 * compare; in compare mode tapping a card or a unit picks which one the keys feed, and equals
 * compares both results instead of solving one. Mode and power flags live in the shared UiStatus,
 * which onCreate resets. The main expression is restored from saved JSON on creation and saved,
 * with the history, on each pause; the keypad, solution and history cards take turns on screen.
 */
package com.ba.fractioncalculator

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.ba.fractioncalculator.exception.DivisionByZeroException
import com.ba.fractioncalculator.exception.FractionCalculatorException
import com.ba.fractioncalculator.exception.FractionNotCompletedException
import com.ba.fractioncalculator.exception.ParenthesesNotCompletedException
import com.ba.fractioncalculator.exception.ParenthesisNotAllowedException
import com.ba.fractioncalculator.exception.PercentageNotAllowedException
import com.ba.fractioncalculator.firebaseservices.FirebaseAnalyticsService
import com.ba.fractioncalculator.firebaseservices.FirebaseFirestoreService
import com.ba.fractioncalculator.firebaseservices.FirebaseRemoteConfigService
import com.ba.fractioncalculator.frontend.Components
import com.ba.fractioncalculator.frontend.UiStatus
import com.ba.fractioncalculator.frontend.adapter.ExpressionListener
import com.ba.fractioncalculator.frontend.adapter.RecycleViewExpressionAdapter
import com.ba.fractioncalculator.frontend.adapter.RecycleViewHistoryAdapter
import com.ba.fractioncalculator.frontend.adapter.RecycleViewSolutionAdapter
import com.ba.fractioncalculator.service.FractionCalculatorService
import com.ba.fractioncalculator.service.HistoryService
import com.ba.fractioncalculator.service.vo.ExpressionVO
import com.ba.fractioncalculator.service.vo.FractionPart
import com.ba.fractioncalculator.service.vo.Operation
import com.ba.fractioncalculator.settings.SettingsConsts
import com.ba.fractioncalculator.settings.SettingsUtils
import com.ba.fractioncalculator.utils.DataUtils
import com.ba.fractioncalculator.utils.DeviceUtils
import com.ba.fractioncalculator.utils.UiUtils
import com.google.firebase.FirebaseApp
import model.CalcMode
import org.json.JSONException
import ui.touch.RepeatingTouchListener

/**
 * Applies the saved colour theme and language; called before the activity's views exist.
 */
internal fun Activity.applyThemeAndLanguage() {
    SettingsUtils.updateThemeForActivity(this)
    // The locale goes into the configuration and is pushed back through updateConfiguration, so
    // string and layout lookups made afterwards, such as setContentView and getString, use the
    // chosen language.
    val configuration = resources.configuration
    configuration.setLocale(SettingsUtils.getLocale(this))
    @Suppress("DEPRECATION")
    resources.updateConfiguration(configuration, resources.displayMetrics)
}

/**
 * Implements ExpressionListener so that a row picked in the history list comes back through
 * onExpressionSelected.
 */
class MainFractionCalculatorActivity : AppCompatActivity(), ExpressionListener {

    /**
     * Only the main service is saved on pause and feeds the decimal result; the compare service
     * supplies the second side of a comparison.
     */
    private val mainCalculatorService = FractionCalculatorService()
    private val compareCalculatorService = FractionCalculatorService()

    /** The service of the expression that the keys type into. */
    var fractionCalculatorService = mainCalculatorService
        private set

    private val historyService = HistoryService()
    private lateinit var components: Components
    private lateinit var drawerToggle: ActionBarDrawerToggle

    override fun onCreate(savedInstanceState: Bundle?) {
        applyThemeAndLanguage()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setTitle(R.string.app_name)

        // UiStatus lives outside the activity, so each creation, including the recreate after
        // settings, starts again in calculator mode with the solution closed and all three power
        // modes off.
        UiStatus.mode = CalcMode.CALCULATOR
        UiStatus.solutionOpened = false
        UiStatus.inPowerMode = false
        UiStatus.inPowerModeUpFraction = false
        UiStatus.inPowerModeDownFraction = false

        components = Components(this)
        // The adapter is bound to the main expression before the saved one is restored. A
        // JSONException from the saved text resets the expression instead of stopping start-up.
        components.recyclerViewExpressionMain.adapter =
            RecycleViewExpressionAdapter(mainCalculatorService.expression, null, false, FractionPart.MAIN, this)
        try {
            mainCalculatorService.restoreExpressionFromJson(DataUtils.getLastExpressionAsJsonString(this))
        } catch (e: JSONException) {
            mainCalculatorService.expression.resetExpression()
        }

        // FirebaseApp is initialised before the analytics and remote-config services that follow
        // use it.
        FirebaseApp.initializeApp(this)
        FirebaseAnalyticsService.init(this)
        FirebaseRemoteConfigService.init(this)
        components.hideAds()

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        // Both description strings are the app name. syncState after adding the listener makes the
        // toolbar icon match the drawer's current open or closed state.
        drawerToggle = ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name)
        drawerLayout.addDrawerListener(drawerToggle)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        drawerToggle.syncState()
        // Drawers close before the item is handled, and returning true marks the item as the
        // selected one.
        components.navigationView.setNavigationItemSelectedListener { item ->
            drawerLayout.closeDrawers()
            selectDrawerItem(item.itemId)
            true
        }

        // Unless the setting asks for the right side, the fraction keypad is moved to index 0, the
        // first child of the keypads layout.
        if (!SettingsUtils.isFractionKeypadAlignedOnRight(this)) {
            val fractionKeypad = findViewById<View>(R.id.layout_keypad_fraction)
            val keypads = findViewById<LinearLayout>(R.id.layout_keypads)
            keypads.removeView(fractionKeypad)
            keypads.addView(fractionKeypad, 0)
        }

        // Both fraction keypads share one binder, which picks ids and expression methods by the
        // part it is given.
        bindMainKeypad()
        bindFractionKeypad(FractionPart.UP)
        bindFractionKeypad(FractionPart.DOWN)
        bindSolution()
        bindHistory()

        // Tapping a card makes its service the one the keys type into and moves the highlight
        // stroke to that card.
        components.cardViewExpressionMain.setOnClickListener { activateCalculatorService(mainCalculatorService) }
        components.getCardViewExpressionSecondary(this).setOnClickListener {
            activateCalculatorService(compareCalculatorService)
        }
        components.updateUiForCalculatorMode(this)
        refreshExpressions()
    }

    override fun onPause() {
        // Only the main expression is persisted, as JSON, for the restore in the next onCreate;
        // the history is saved at the same time.
        DataUtils.saveLastExpression(this, mainCalculatorService.expression.toJsonString(false))
        historyService.saveHistory(this)
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        // The menu is kept in components so the share item can be shown or hidden later.
        // refreshExpressions runs again because before this point there was no menu to update.
        components.mainMenu = menu
        refreshExpressions()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle consumes the home button first. The share item sends the active
        // expression's formatted text through a chooser.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true
        }
        if (item.itemId == R.id.menu_item_share_result) {
            val intent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, fractionCalculatorService.expression.asFormattedString())
            startActivity(Intent.createChooser(intent, getString(R.string.menu_share_result)))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first returns from the solution or history card to the keypad. Only when the keypad
        // is already shown does it leave as usual.
        if (components.cardViewKeypad.visibility != View.VISIBLE) {
            showKeypad()
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code from settings triggers the rebuild, so onCreate applies theme, language
        // and keypad alignment again.
        if (requestCode == SettingsConsts.INTENT_REQUEST_CODE_ACTIVITY_SETTINGS) {
            // the settings take effect in a calculator built anew
            recreate()
        }
    }

    /**
     * A unit of an expression was tapped: its expression becomes the one the keys type into;
     * a unit on the left side of a calculated expression brings that expression back for editing.
     */
    fun clickExpression(uuid: String) {
        // The compare expression is searched first, and a uuid it lacks is treated as belonging to
        // the main expression.
        val service =
            if (compareCalculatorService.expression.containsUnitWithUuid(uuid)) compareCalculatorService
            else mainCalculatorService
        // In compare mode, tapping a unit also switches the keys to that unit's expression.
        if (!UiStatus.isCalculatorMode) {
            activateCalculatorService(service)
        }
        val expression = service.expression
        // A unit left of the equals sign means a finished calculation is being reopened: the
        // service is restored from a clone of the expression before the unit is selected.
        if (expression.leftToEqualUnits.any { it.uuid == uuid }) {
            service.restoreLeftToEqualExpression(expression.clone())
        }
        expression.setSelectedUnit(uuid)
        refreshExpressions()
    }

    fun applyDrawableTint(drawable: Drawable) {
        // mutate after wrap gives this drawable its own state, so the tint does not spread to
        // other views that share the same drawable resource.
        DrawableCompat.setTint(DrawableCompat.wrap(drawable).mutate(), UiUtils.getPrimaryColor(this))
    }

    override fun onExpressionSelected(expression: ExpressionVO) {
        // A history entry is restored into whichever service is active, and the keypad is brought
        // back in place of the history card.
        fractionCalculatorService.restoreLeftToEqualExpression(expression)
        showKeypad()
    }

    /**
     * Compare mode builds a fresh adapter for the compare expression each time, swaps the compare
     * and calculator menu items and starts with the main card active. Calculator mode reverses the
     * menu swap and points the keys at the main service again. Settings opens with the request
     * code that onActivityResult checks.
     */
    private fun selectDrawerItem(itemId: Int) {
        when (itemId) {
            R.id.nav_history -> {
                FirebaseAnalyticsService.logSpecificEvent(FirebaseAnalyticsService.FIREBASE_ANALYTICS_EVENT_SHOW_HISTORY)
                components.recyclerViewHistory.adapter =
                    RecycleViewHistoryAdapter(historyService.getUpToDateHistory(this), this, this)
                showCard(components.cardViewHistory)
            }
            R.id.nav_compare -> {
                FirebaseAnalyticsService.logSpecificEvent(FirebaseAnalyticsService.FIREBASE_ANALYTICS_EVENT_SWITCH_TO_COMPARE_MODE)
                UiStatus.mode = CalcMode.COMPARE
                components.getRecyclerViewExpressionSecondary(this).adapter =
                    RecycleViewExpressionAdapter(compareCalculatorService.expression, null, false, FractionPart.MAIN, this)
                components.updateUiForCompareMode(this)
                components.hideMenuElement(R.id.nav_compare)
                components.showMenuElement(R.id.nav_calculator)
                activateCalculatorService(mainCalculatorService)
                showKeypad()
            }
            R.id.nav_calculator -> {
                UiStatus.mode = CalcMode.CALCULATOR
                components.updateUiForCalculatorMode(this)
                components.btnActionSolution.visibility = View.VISIBLE
                components.hideMenuElement(R.id.nav_calculator)
                components.showMenuElement(R.id.nav_compare)
                fractionCalculatorService = mainCalculatorService
                showKeypad()
            }
            R.id.nav_settings -> {
                @Suppress("DEPRECATION")
                startActivityForResult(Intent(this, SettingsActivity::class.java),
                    SettingsConsts.INTENT_REQUEST_CODE_ACTIVITY_SETTINGS)
            }
        }
    }

    private fun activateCalculatorService(service: FractionCalculatorService) {
        fractionCalculatorService = service
        // Exactly one of the two cards gets ACTIVE_STROKE_WIDTH and the other gets 0. Identity,
        // not equality, decides which.
        val mainIsActive = service === mainCalculatorService
        components.cardViewExpressionMain.strokeWidth = if (mainIsActive) ACTIVE_STROKE_WIDTH else 0
        components.getCardViewExpressionSecondary(this).strokeWidth = if (mainIsActive) 0 else ACTIVE_STROKE_WIDTH
    }

    private fun bindMainKeypad() {
        val event = FirebaseAnalyticsService.FIREBASE_ANALYTICS_EVENT_BTN_MAIN
        // The array index is the digit, so btn_7 at index 7 appends "7". In power mode, digits go
        // to the power instead.
        MAIN_DIGITS.forEachIndexed { digit, id ->
            bindKey(id, event) {
                if (UiStatus.inPowerMode) it.appendMainPowerDigit(digit.toString()) else it.appendMainDigit(digit.toString())
            }
        }
        bindKey(R.id.btn_decimal, event) { it.appendDecimal() }
        // Delete is the only main key bound as repeating.
        bindRepeatingKey(components.btnDelete, event) { it.delete() }
        bindKey(R.id.btn_plus, event) { it.setOperation(Operation.ADD) }
        bindKey(R.id.btn_minus, event) { it.setOperation(Operation.MINUS) }
        bindKey(R.id.btn_mult, event) { it.setOperation(Operation.MULTIPLY) }
        bindKey(R.id.btn_div, event) { it.setOperation(Operation.DIVIDE) }
        bindKey(R.id.btn_lpar, event) { it.openParenthesis() }
        bindKey(R.id.btn_rpar, event) { it.closeParenthesis() }
        bindKey(R.id.btn_percent, event) { it.setPercentage() }
        bindKey(R.id.btn_sign, event) { it.changeSign() }
        bindKey(R.id.btn_sq, event) { it.powerSquare(FractionPart.MAIN) }
        bindKey(R.id.btn_pwr, event) {
            // A toggle: an active power mode always turns off, and an inactive one turns on only
            // if the current unit allows a power. For example, when power mode is off and
            // canSetPower is false, it stays off.
            UiStatus.inPowerMode = !UiStatus.inPowerMode && it.getCurrentUnit().canSetPower()
        }
        bindKey(R.id.btn_clear, event) { it.resetExpression() }
        // Equals ignores the passed expression, because calculate picks the service and the mode
        // itself.
        bindKey(R.id.btn_equals, event) { calculate() }
    }

    private fun bindFractionKeypad(part: FractionPart) {
        // One binder serves both parts. up selects the _up ids, inPowerModeUpFraction and the Up
        // methods; otherwise the _down counterparts are used.
        val up = part == FractionPart.UP
        val event = if (up) FirebaseAnalyticsService.FIREBASE_ANALYTICS_EVENT_BTN_UP_FRACT
        else FirebaseAnalyticsService.FIREBASE_ANALYTICS_EVENT_BTN_DOWN_FRACT
        (if (up) UP_DIGITS else DOWN_DIGITS).forEachIndexed { digit, id ->
            bindKey(id, event) {
                // The power flag is read at press time, not at binding, so toggling the power key
                // changes where later digits go.
                val powerMode = if (up) UiStatus.inPowerModeUpFraction else UiStatus.inPowerModeDownFraction
                when {
                    up && powerMode -> it.appendUpFractionPowerDigit(digit.toString())
                    up -> it.appendUpFractionDigit(digit.toString())
                    powerMode -> it.appendDownFractionPowerDigit(digit.toString())
                    else -> it.appendDownFractionDigit(digit.toString())
                }
            }
        }
        with(components) {
            bindKey(if (up) R.id.btn_decimal_up else R.id.btn_decimal_down, event) {
                if (up) it.appendUpFractionDecimal() else it.appendDownFractionDecimal()
            }
            bindRepeatingKey(if (up) btnUpFractionDelete else btnDownFractionDelete, event) {
                if (up) it.deleteUpFractionLastCharacter() else it.deleteDownFractionLastCharacter()
            }
            // Maps each operator button of this part to its operation. Its keys are reused below
            // in the set of views that the more buttons toggle.
            val operations = mapOf(
                (if (up) btnPlusUp else btnPlusDown) to Operation.ADD,
                (if (up) btnMinusUp else btnMinusDown) to Operation.MINUS,
                (if (up) btnMultUp else btnMultDown) to Operation.MULTIPLY,
                (if (up) btnDivUp else btnDivDown) to Operation.DIVIDE)
            operations.forEach { (button, operation) ->
                bindKey(button.id, event) {
                    if (up) it.setUpFractionOperation(operation) else it.setDownFractionOperation(operation)
                }
            }
            bindKey(if (up) btnLeftParUp.id else btnLeftParDown.id, event) {
                if (up) it.addUpLeftParenthesis() else it.addDownLeftParenthesis()
            }
            bindKey(if (up) btnRightParUp.id else btnRightParDown.id, event) {
                if (up) it.addUpRightParenthesis() else it.addDownRightParenthesis()
            }
            bindKey(if (up) btnSignUp.id else btnSignDown.id, event) {
                if (up) it.changeSignUp() else it.changeSignDown()
            }
            bindKey(if (up) btnSqUp.id else btnSqDown.id, event) { it.powerSquare(part) }
            bindKey(if (up) btnPwrUp.id else btnPwrDown.id, event) {
                // The power toggle checks the current unit of this part's own sub-expression,
                // created if absent, not the main unit.
                val fractionExpression =
                    if (up) it.getCurrentUnit().getOrCreateUpExpressionVO() else it.getCurrentUnit().getOrCreateDownExpressionVO()
                val canSetPower = fractionExpression.getCurrentUnit().canSetPower()
                if (up) UiStatus.inPowerModeUpFraction = !UiStatus.inPowerModeUpFraction && canSetPower
                else UiStatus.inPowerModeDownFraction = !UiStatus.inPowerModeDownFraction && canSetPower
            }
            // digits includes the more button itself, and operators includes the second more
            // button and three empty text views, so one press swaps the whole grid.
            // showOperators(true) hides the digits and shows the operators; false does the
            // reverse.
            val digits = (if (up) UP_DIGITS else DOWN_DIGITS).map { findViewById<View>(it) } +
                    listOf(if (up) btnDecimalUp else btnDecimalDown, if (up) btnMoreUp else btnMoreDown)
            val operators = operations.keys + listOf(
                if (up) btnLeftParUp else btnLeftParDown, if (up) btnRightParUp else btnRightParDown,
                if (up) btnSignUp else btnSignDown, if (up) btnSqUp else btnSqDown, if (up) btnPwrUp else btnPwrDown,
                if (up) tvEmpty1Up else tvEmpty1Down, if (up) tvEmpty2Up else tvEmpty2Down,
                if (up) tvEmpty3Up else tvEmpty3Down, if (up) btnMoreUpSec else btnMoreDownSec)
            val showOperators = { show: Boolean ->
                digits.forEach { it.visibility = if (show) View.GONE else View.VISIBLE }
                operators.forEach { it.visibility = if (show) View.VISIBLE else View.GONE }
            }
            (if (up) btnMoreUp else btnMoreDown).setOnClickListener { showOperators(true) }
            (if (up) btnMoreUpSec else btnMoreDownSec).setOnClickListener { showOperators(false) }
        }
    }

    private fun bindKey(id: Int, event: String, action: (ExpressionVO) -> Unit) {
        findViewById<View>(id).setOnClickListener { view -> pressKey(view, event, action) }
    }

    private fun bindRepeatingKey(view: View, event: String, action: (ExpressionVO) -> Unit) {
        // The same listener serves both the plain click and the RepeatingTouchListener built with
        // REPEAT_INITIAL_DELAY and REPEAT_INTERVAL, so any call from either goes through pressKey
        // like a tap.
        val listener = View.OnClickListener { pressKey(it, event, action) }
        view.setOnClickListener(listener)
        view.setOnTouchListener(RepeatingTouchListener(REPEAT_INITIAL_DELAY, REPEAT_INTERVAL, listener))
    }

    private fun pressKey(view: View, event: String, action: (ExpressionVO) -> Unit) {
        DeviceUtils.vibrate(this)
        // The analytics parameter is the resource entry name of the pressed view, such as btn_7.
        FirebaseAnalyticsService.logEvent(event, resources.getResourceEntryName(view.id))
        // In compare mode, any key marks the shown comparison as stale with "?" until equals
        // compares again.
        if (!UiStatus.isCalculatorMode) {
            components.textViewCompareResult.text = "?"
        }
        // A FractionCalculatorException from the action ends as a short message. The power buttons
        // and expression views are redrawn either way.
        try {
            action(fractionCalculatorService.expression)
        } catch (e: FractionCalculatorException) {
            showError(e)
        }
        updatePowerModeButtons()
        refreshExpressions()
    }

    private fun calculate() {
        if (!UiStatus.isCalculatorMode) {
            compareExpressions()
            return
        }
        // Power modes are cleared before calculating, so the next digit goes to a main or fraction
        // part, not a power.
        UiStatus.inPowerMode = false
        UiStatus.inPowerModeUpFraction = false
        UiStatus.inPowerModeDownFraction = false
        // Only a calculation reported as completed is added to history. A
        // FractionNotCompletedException from calculateCompleted goes up to the caller, which is
        // pressKey or showSolution, and both catch it.
        if (calculateCompleted(fractionCalculatorService, true)) {
            historyService.addExpressionToHistory(fractionCalculatorService.expression)
        }
    }

    private fun calculateCompleted(service: FractionCalculatorService, withSolution: Boolean): Boolean {
        // Incomplete fractions are rejected before service.calculate runs. withSolution is passed
        // through and is false when comparing.
        if (service.expression.isAnyFractionNotCompleted()) {
            throw FractionNotCompletedException()
        }
        return service.calculate(this, withSolution)
    }

    private fun compareExpressions() {
        val services = listOf(mainCalculatorService, compareCalculatorService)
        // Each side is calculated only if it isn't already just calculated, and its errors are
        // shown without stopping the other side, so two messages can appear.
        for (service in services) {
            try {
                if (!service.expression.isJustCalculated) {
                    calculateCompleted(service, false)
                }
            } catch (e: FractionCalculatorException) {
                showError(e)
            }
        }
        // The two values are compared by cross-multiplying up parts by down parts, with the sign
        // applied afterwards. Example: for left -1/2 and right 1/3, leftValue 1*3=3 becomes -3,
        // rightValue is 1*2=2, and -3 < 2 gives "<".
        if (services.all { it.expression.isJustCalculated }) {
            val (left, right) = services.map { it.expression.firstUnit }
            val leftValue = left.getUpPartWithMainAsBigInteger().multiply(right.getDownPartWithMainAsBigInteger())
            val rightValue = right.getUpPartWithMainAsBigInteger().multiply(left.getDownPartWithMainAsBigInteger())
            val comparison = (if (left.isNegative) leftValue.negate() else leftValue)
                .compareTo(if (right.isNegative) rightValue.negate() else rightValue)
            components.textViewCompareResult.text = if (comparison < 0) "<" else if (comparison > 0) ">" else "="
        }
    }

    private fun showError(e: FractionCalculatorException) {
        // Each listed exception subclass has its own message, and any other subclass falls back to
        // the generic error text.
        UiUtils.displayShortErrorMessage(this, when (e) {
            is FractionNotCompletedException -> R.string.msg_fraction_not_completed
            is ParenthesisNotAllowedException -> R.string.msg_parenthesis_not_allowed
            is ParenthesesNotCompletedException -> R.string.msg_parentheses_not_completed
            is DivisionByZeroException -> R.string.msg_division_by_zero
            is PercentageNotAllowedException -> R.string.msg_percentage_not_allowed
            else -> R.string.msg_error_occured
        })
    }

    private fun updatePowerModeButtons() {
        // Bold buttons mark each keypad whose power mode is on; this is evaluated again after
        // every key press.
        if (UiStatus.inPowerMode) components.setMainButtonsBold(this) else components.setMainButtonsNormal(this)
        if (UiStatus.inPowerModeUpFraction) components.setUpFractionButtonsBold(this)
        else components.setUpFractionButtonsNormal(this)
        if (UiStatus.inPowerModeDownFraction) components.setDownFractionButtonsBold(this)
        else components.setDownFractionButtonsNormal(this)
    }

    private fun refreshExpressions() {
        // The main list is always redrawn. In compare mode the secondary list is redrawn too, and
        // the decimal result and share item are left as they are.
        components.recyclerViewExpressionMain.adapter?.notifyDataSetChanged()
        if (!UiStatus.isCalculatorMode) {
            components.getRecyclerViewExpressionSecondary(this).adapter?.notifyDataSetChanged()
            return
        }
        val expression = mainCalculatorService.expression
        // A just-calculated main expression shows its decimal result with '.' swapped for the
        // chosen separator; for example, "0.5" with "," becomes "0,5". Otherwise the view goes
        // INVISIBLE, keeping its space, and share is hidden.
        if (expression.isJustCalculated) {
            components.textViewDecimal.text = mainCalculatorService.getResultInDecimals()
                .replace(".", SettingsUtils.getDecimalSeparator(this))
            components.textViewDecimal.visibility = View.VISIBLE
            components.showMainMenuShareResult()
        } else {
            components.textViewDecimal.visibility = View.INVISIBLE
            components.hideMainMenuShareResult()
        }
    }

    private fun bindSolution() {
        // Both solution buttons share one toggle: if the solution is shown it returns to the
        // keypad, and in any other state it opens the solution.
        val toggleSolution = View.OnClickListener {
            if (components.cardViewSolution.visibility == View.VISIBLE) {
                showKeypad()
            } else {
                showSolution()
            }
        }
        components.btnSolution.setOnClickListener(toggleSolution)
        components.btnActionSolution.setOnClickListener(toggleSolution)

        findViewById<View>(R.id.btn_feedback_positive).setOnClickListener {
            // Positive feedback is stored only when remote config allows it, but the analytics
            // event is always logged and the feedback row is hidden.
            if (FirebaseRemoteConfigService.isSolutionFeedbackStorePositives()) {
                FirebaseFirestoreService.savePositiveSolutionFeedback(this, solvedExpressionText())
            }
            FirebaseAnalyticsService.logSpecificEvent(
                FirebaseAnalyticsService.FIREBASE_ANALYTICS_EVENT_SOLUTION_FEEDBACK_POSITIVE)
            components.layoutSolutionFeedback.visibility = View.GONE
            UiUtils.showSuccess(this, R.string.feedback_thanks)
        }
        // A negative answer only reveals the details form. Send then stores the entry of
        // feedback_option_values at the spinner's selected position, together with the typed text.
        findViewById<View>(R.id.btn_feedback_negative).setOnClickListener {
            components.layoutSolutionFeedback.visibility = View.GONE
            components.layoutSolutionFeedbackDetails.visibility = View.VISIBLE
        }
        findViewById<View>(R.id.btn_feedback_send).setOnClickListener {
            val option = resources.getStringArray(R.array.feedback_option_values)[
                findViewById<Spinner>(R.id.spinner_feedback_option).selectedItemPosition]
            val text = findViewById<EditText>(R.id.edit_feedback_text).text.toString()
            FirebaseFirestoreService.saveNegativeSolutionFeedback(this, solvedExpressionText(), text, option)
            FirebaseAnalyticsService.logSpecificEvent(
                FirebaseAnalyticsService.FIREBASE_ANALYTICS_EVENT_SOLUTION_FEEDBACK_NEGATIVE)
            components.layoutSolutionFeedbackDetails.visibility = View.GONE
            UiUtils.showSuccess(this, R.string.feedback_thanks)
        }
    }

    private fun solvedExpressionText() = fractionCalculatorService.expression.asFormattedString()

    private fun showSolution() {
        val expression = fractionCalculatorService.expression
        // An uncalculated expression is calculated first. If it still isn't just calculated
        // afterwards, for example after an error, only the views are refreshed and the solution
        // stays closed.
        if (!expression.isJustCalculated) {
            try {
                calculate()
            } catch (e: FractionCalculatorException) {
                showError(e)
            }
        }
        if (!expression.isJustCalculated) {
            refreshExpressions()
            return
        }
        FirebaseAnalyticsService.logSpecificEvent(FirebaseAnalyticsService.FIREBASE_ANALYTICS_EVENT_SHOW_SOLUTION)
        UiStatus.solutionOpened = true
        // The adapter is rebuilt from the service's solution on every opening, and the feedback
        // details form starts hidden each time.
        components.recyclerViewSolution.adapter = RecycleViewSolutionAdapter(fractionCalculatorService.solution, this)
        components.layoutSolutionFeedback.visibility =
            if (FirebaseRemoteConfigService.isSolutionFeedbackEnabled()) View.VISIBLE else View.GONE
        components.layoutSolutionFeedbackDetails.visibility = View.GONE
        showCard(components.cardViewSolution)
    }

    private fun bindHistory() {
        findViewById<View>(R.id.btn_history_clear).setOnClickListener {
            FirebaseAnalyticsService.logSpecificEvent(FirebaseAnalyticsService.FIREBASE_ANALYTICS_EVENT_CLEAR_HISTORY)
            // History is cleared through the service, and the shown list, if it has an adapter, is
            // redrawn.
            historyService.clearHistory(this)
            components.recyclerViewHistory.adapter?.notifyDataSetChanged()
        }
    }

    private fun showKeypad() {
        UiStatus.solutionOpened = false
        showCard(components.cardViewKeypad)
    }

    private fun showCard(card: View) {
        // The keypad, solution and history cards share one place: the given card becomes visible
        // and the other two become GONE.
        listOf(components.cardViewKeypad, components.cardViewSolution, components.cardViewHistory).forEach {
            it.visibility = if (it === card) View.VISIBLE else View.GONE
        }
        refreshExpressions()
    }

    companion object {
        private const val ACTIVE_STROKE_WIDTH = 4
        /**
         * These are the delays handed to RepeatingTouchListener for the three delete keys.
         */
        private const val REPEAT_INITIAL_DELAY = 400
        private const val REPEAT_INTERVAL = 100

        /**
         * Each array is indexed by digit value: position n holds the button that types n.
         */
        private val MAIN_DIGITS = intArrayOf(R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
            R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9)
        private val UP_DIGITS = intArrayOf(R.id.btn_0_up, R.id.btn_1_up, R.id.btn_2_up, R.id.btn_3_up, R.id.btn_4_up,
            R.id.btn_5_up, R.id.btn_6_up, R.id.btn_7_up, R.id.btn_8_up, R.id.btn_9_up)
        private val DOWN_DIGITS = intArrayOf(R.id.btn_0_down, R.id.btn_1_down, R.id.btn_2_down, R.id.btn_3_down,
            R.id.btn_4_down, R.id.btn_5_down, R.id.btn_6_down, R.id.btn_7_down, R.id.btn_8_down, R.id.btn_9_down)
    }
}
