/*
 * Gathers the calculator screen's views from one Activity and sets up their list layouts and
 * visibility states. The constructor looks up most views right away, in declaration order. The
 * init block then gives the expression, solution and history RecyclerViews their layout managers
 * and makes the main expression row scroll after each layout pass. The secondary expression card
 * and list are found only on first request and then cached, and the solution panel methods switch
 * between the one-expression and two-expression layouts. The options menu is passed in later
 * through setOptionsMenu, and the share-result toggles do nothing until it is set.
 */
package app.calculator.ui

import android.app.Activity
import android.graphics.Typeface
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.ba.fractioncalculator.R
import com.ba.fractioncalculator.frontend.adapter.WrapContentLinearLayoutManager
import com.google.android.material.card.MaterialCardView
import com.google.android.material.navigation.NavigationView
import app.util.ToastHelper

/**
 * activity is only a constructor parameter, not a stored field, so methods that need views found
 * later take an Activity argument. The Activity's content view must already be inflated, because
 * the property initializers look up their views at once.
 */
class CalculatorViews(activity: Activity) {
    /**
     * Set only through setOptionsMenu and null until then, so the share-result toggles do nothing
     * before that call.
     */
    private var optionsMenu: Menu? = null
    /**
     * Both containers are searched for the same ids (layout_full_expression,
     * recycler_view_expression), so each row's lookups are limited to its own container instead of
     * the whole Activity.
     */
    private fun findMainExpressionContainer(activity: Activity): LinearLayout =
        activity.findViewById(R.id.container_card_view_expression_main)
    private fun findSecondaryExpressionContainer(activity: Activity): LinearLayout =
        activity.findViewById(R.id.container_card_view_expression_secondary)

    private lateinit var secondaryExpressionCardView: MaterialCardView
    /**
     * Looks up the card on the first call and caches it. Later calls return the cached view and
     * ignore the activity argument.
     */
    fun getSecondaryExpressionCardView(activity: Activity): MaterialCardView {
        if(!this::secondaryExpressionCardView.isInitialized) {
            secondaryExpressionCardView = findSecondaryExpressionContainer(activity)
                    .findViewById(R.id.card_view_expression)
        }
        return secondaryExpressionCardView
    }

    private lateinit var secondaryExpressionRecyclerView: RecyclerView
    fun getSecondaryExpressionRecyclerView(activity: Activity): RecyclerView {
        // Everything below runs once, guarded by isInitialized, so the layout listener is
        // registered a single time however often this getter is called. Later calls ignore the
        // activity argument.
        if(!this::secondaryExpressionRecyclerView.isInitialized) {
            secondaryExpressionRecyclerView = findSecondaryExpressionContainer(activity)
                    .findViewById(R.id.recycler_view_expression)
            val layoutManager =
                WrapContentLinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            // stackFromEnd makes the items fill the horizontal row from its end side instead of
            // its start.
            layoutManager.stackFromEnd = true
            secondaryExpressionRecyclerView.layoutManager = layoutManager
            secondaryExpressionRecyclerView.itemAnimator = DefaultItemAnimator()

            val layoutFullExpressionSecondary =
                findSecondaryExpressionContainer(activity)
                        .findViewById<LinearLayout>(R.id.layout_full_expression)
            // The listener fires on every global layout pass and is never removed, so the row may
            // scroll again each time the tree lays out. The listener reads
            // secondaryExpressionRecyclerView, which is assigned above before the listener is
            // added.
            layoutFullExpressionSecondary.viewTreeObserver.addOnGlobalLayoutListener {
                scrollSecondaryExpressionToEnd(layoutFullExpressionSecondary)
            }
        }
        return secondaryExpressionRecyclerView
    }

    /**
     * Properties from here down are resolved during construction, in declaration order, before the
     * init block runs. Each is typed non-null, so a missing id makes construction fail.
     */
    val emptyText1Up: TextView = activity.findViewById(R.id.tv_empty_1_up)
    val emptyText2Up: TextView = activity.findViewById(R.id.tv_empty_2_up)
    val emptyText3Up: TextView = activity.findViewById(R.id.tv_empty_3_up)
    val emptyText1Down: TextView = activity.findViewById(R.id.tv_empty_1_down)
    val emptyText2Down: TextView = activity.findViewById(R.id.tv_empty_2_down)
    val emptyText3Down: TextView = activity.findViewById(R.id.tv_empty_3_down)

    val signUpButton: Button = activity.findViewById(R.id.btn_sign_up)
    val signDownButton: Button = activity.findViewById(R.id.btn_sign_down)

    val squareUpButton: Button = activity.findViewById(R.id.btn_sq_up)
    val squareDownButton: Button = activity.findViewById(R.id.btn_sq_down)
    val powerUpButton: Button = activity.findViewById(R.id.btn_pwr_up)
    val powerDownButton: Button = activity.findViewById(R.id.btn_pwr_down)
    val divideUpButton: Button = activity.findViewById(R.id.btn_div_up)
    val divideDownButton: Button = activity.findViewById(R.id.btn_div_down)
    val multiplyUpButton: Button = activity.findViewById(R.id.btn_mult_up)
    val multiplyDownButton: Button = activity.findViewById(R.id.btn_mult_down)
    val minusUpButton: Button = activity.findViewById(R.id.btn_minus_up)
    val minusDownButton: Button = activity.findViewById(R.id.btn_minus_down)
    val plusUpButton: Button = activity.findViewById(R.id.btn_plus_up)
    val plusDownButton: Button = activity.findViewById(R.id.btn_plus_down)
    val leftParenUpButton: Button = activity.findViewById(R.id.btn_lpar_up)
    val leftParenDownButton: Button = activity.findViewById(R.id.btn_lpar_down)
    val rightParenUpButton: Button = activity.findViewById(R.id.btn_rpar_up)
    val rightParenDownButton: Button = activity.findViewById(R.id.btn_rpar_down)
    val deleteUpButton: Button = activity.findViewById(R.id.btn_delete_up)
    val deleteDownButton: Button = activity.findViewById(R.id.btn_delete_down)
    val deleteButton: Button = activity.findViewById(R.id.btn_delete)
    val decimalUpButton: Button = activity.findViewById(R.id.btn_decimal_up)
    val decimalDownButton: Button = activity.findViewById(R.id.btn_decimal_down)
    val decimalButton: Button = activity.findViewById(R.id.btn_decimal)
    val moreUpButton: Button = activity.findViewById(R.id.btn_more_up)
    val moreDownButton: Button = activity.findViewById(R.id.btn_more_down)
    val moreUpSecondaryButton: Button = activity.findViewById(R.id.btn_more_up_secondary)
    val moreDownSecondaryButton: Button = activity.findViewById(R.id.btn_more_down_secondary)
    val actionSolutionButton: ImageButton = activity.findViewById(R.id.btn_action_solution)

    /**
     * Private because only the solution panel methods change its label, switching it between "?"
     * and "=".
     */
    private val equalsButton: Button = activity.findViewById(R.id.btn_equals)
    val solutionButton: Button = activity.findViewById(R.id.btn_solution)

    /**
     * Searched across the whole Activity, so this is whichever card_view_expression the
     * Activity-wide lookup returns first. The secondary card is instead searched inside its own
     * container.
     */
    val expressionCardView: MaterialCardView = activity.findViewById(R.id.card_view_expression)

    val solutionCardView: CardView = activity.findViewById(R.id.card_view_solution)
    val historyCardView: CardView = activity.findViewById(R.id.card_view_history)
    val keypadCardView: CardView = activity.findViewById(R.id.card_view_keypad)

    val navView: NavigationView = activity.findViewById(R.id.nav_view)
    /**
     * Relies on navView having been set on the line above. The cast throws if header 0 is not a
     * RelativeLayout.
     */
    private val navHeaderLayout = navView.getHeaderView(0) as RelativeLayout

    val decimalResultText: TextView = activity.findViewById(R.id.text_decimal_result)
    private val fullExpressionLayout: LinearLayout =
        findMainExpressionContainer(activity).findViewById(R.id.layout_full_expression)
    val expressionRecyclerView: RecyclerView =
        findMainExpressionContainer(activity).findViewById(R.id.recycler_view_expression)
    val solutionRecyclerView: RecyclerView = activity.findViewById(R.id.recycler_view_solution)
    val historyRecyclerView: RecyclerView = activity.findViewById(R.id.recycler_view_history)

    private val adViewContainer: LinearLayout = activity.findViewById(R.id.ad_view_container)

    val solutionFeedbackGroup: ConstraintLayout = activity.findViewById(R.id.layout_solution_feedback_group)
    val solutionFeedbackDetails: ScrollView = activity.findViewById(R.id.layout_solution_feedback_details)
    val solutionLayout: RelativeLayout = activity.findViewById(R.id.layout_solution)

    val compareResultText: TextView = activity.findViewById(R.id.compare_result)

    /**
     * Runs after all property initializers, so every RecyclerView used here has already been
     * found.
     */
    init {

        val expressionLayoutManager = WrapContentLinearLayoutManager(activity,
            RecyclerView.HORIZONTAL, false)
        expressionLayoutManager.stackFromEnd = true
        expressionRecyclerView.layoutManager = expressionLayoutManager
        expressionRecyclerView.itemAnimator = DefaultItemAnimator()

        val solutionLayoutManager =
            WrapContentLinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // setHasFixedSize tells RecyclerView that changes to the adapter's content do not change
        // its own size, so item updates need not trigger a relayout of the list itself.
        solutionRecyclerView.setHasFixedSize(true)
        solutionRecyclerView.layoutManager = solutionLayoutManager
        solutionRecyclerView.itemAnimator = DefaultItemAnimator()

        val historyLayoutManager = WrapContentLinearLayoutManager(activity,
            RecyclerView.VERTICAL, false)
        historyRecyclerView.setHasFixedSize(true)
        historyRecyclerView.layoutManager = historyLayoutManager
        historyRecyclerView.itemAnimator = DefaultItemAnimator()

        // Passes this because scrollExpressionToEnd takes the views as a parameter. As with the
        // secondary row, the listener runs on every layout pass for as long as the view exists.
        fullExpressionLayout.viewTreeObserver.addOnGlobalLayoutListener {
            scrollExpressionToEnd(this)
        }
    }

    // Scrolls to the last expression item when the layout is narrower than the root view
    private fun scrollExpressionToEnd(views: CalculatorViews) {
        // Example: a root 1080 px wide and a layout 1000 px wide give 80, so the list scrolls to
        // item count minus one. A layout spanning the full 1080 gives 0, so nothing scrolls. An
        // adapter must be set before such a layout pass, since adapter!! throws on null.
        if (views.fullExpressionLayout.rootView.width - views.fullExpressionLayout.width > 1) {
            val expressionCount = views.expressionRecyclerView.adapter!!.itemCount
            // Guards the empty list, where itemCount - 1 would be -1.
            if (expressionCount >= 1) {
                views.expressionRecyclerView.smoothScrollToPosition(
                    views.expressionRecyclerView.adapter!!.itemCount - 1
                )
            }
        }
    }

    // Scrolls to the last secondary expression item when the layout is narrower than the root view
    private fun scrollSecondaryExpressionToEnd(layoutFullExpressionSecondary: LinearLayout) {
        // Uses the same width test as the main row. secondaryExpressionRecyclerView must have an
        // adapter by the time this test passes, because of the adapter!! below.
        if (layoutFullExpressionSecondary.rootView.width - layoutFullExpressionSecondary.width > 1) {
            val expressionCount = secondaryExpressionRecyclerView.adapter!!.itemCount
            if (expressionCount >= 1) {
                secondaryExpressionRecyclerView.smoothScrollToPosition(
                    secondaryExpressionRecyclerView.adapter!!.itemCount - 1
                )
            }
        }
    }

    fun showPurchaseMenuItem() {
        showMenuItem(R.id.nav_purchase)
    }

    /**
     * Hides both the purchase entry and the one-day ads-free entry. showPurchaseMenuItem brings
     * back only the purchase entry.
     */
    fun hidePurchaseMenuItems() {
        hideMenuItem(R.id.nav_purchase)
        hideAdsFreeMenuItem()
    }
    /**
     * Nothing happens while optionsMenu is null or the menu has no item with this id.
     */
    fun hideShareResultMenuItem() {
        optionsMenu?.findItem(R.id.menu_item_share_result)?.isVisible = false
    }

    fun showShareResultMenuItem() {
        optionsMenu?.findItem(R.id.menu_item_share_result)?.isVisible = true
    }

    /**
     * findItem returns null for an id that is not in the drawer menu, and the ?. then turns the
     * call into a no-op.
     */
    fun showMenuItem(itemId: Int) {
        navView.menu.findItem(itemId)?.isVisible = true
    }

    private fun hideMenuItem(itemId: Int) {
        navView.menu.findItem(itemId)?.isVisible = false
    }
    fun hideAdsFreeMenuItem() {
        hideMenuItem(R.id.nav_ads_free_1_day)
    }

    /**
     * GONE removes the container from layout so nearby views take its space. Nothing in this class
     * shows it again.
     */
    fun hideAdContainer() {
        adViewContainer.visibility = View.GONE
    }

    /**
     * Switches to the two-expression compare layout. The secondary row appears, and the main card
     * gets a 4 px outline in the primary color. The secondary card gets the same color but a zero
     * width, so only the main card shows a border.
     */
    fun showSolutionPanel(activity: Activity) {
        compareResultText.visibility = View.VISIBLE
        compareResultText.text = "?"

        val layoutFullExpressionSecondary =
            findSecondaryExpressionContainer(activity)
        layoutFullExpressionSecondary.visibility = View.VISIBLE

        // This action button sits inside the secondary container, so it is searched there.
        // actionSolutionButton is the Activity-wide match and is hidden as well.
        val imageButton =
            layoutFullExpressionSecondary.findViewById<ImageButton>(R.id.btn_action_solution)
        imageButton.visibility = View.GONE
        actionSolutionButton.visibility = View.GONE
        decimalResultText.visibility = View.GONE

        expressionCardView.isClickable = true
        // The getter caches the card on its first call, so the later calls below reuse that single
        // lookup.
        getSecondaryExpressionCardView(activity).isClickable = true

        expressionCardView.strokeWidth = 4
        getSecondaryExpressionCardView(activity).strokeWidth = 0
        expressionCardView.strokeColor = ToastHelper.getPrimaryColor(activity)
        getSecondaryExpressionCardView(activity).strokeColor = ToastHelper.getPrimaryColor(activity)

        equalsButton.text = "?"
    }

    /**
     * Undoes only part of showSolutionPanel. The secondary card's clickability and stroke, and
     * both action solution buttons, keep whatever state showSolutionPanel left them in.
     */
    fun hideSolutionPanel(activity: Activity) {
        compareResultText.visibility = View.GONE

        val layoutFullExpressionSecondary =
            findSecondaryExpressionContainer(activity)
        layoutFullExpressionSecondary.visibility = View.GONE

        expressionCardView.isClickable = false
        expressionCardView.strokeWidth = 0
        // INVISIBLE keeps the decimal result's space in the layout, while showSolutionPanel uses
        // GONE, which collapses it.
        decimalResultText.visibility = View.INVISIBLE

        equalsButton.text = "="
    }

    /**
     * Each digit method looks up its ten buttons again on every call instead of caching them. The
     * plain, _up and _down id sets are each handled by their own bold and unbold pair.
     */
    fun boldDigitButtons(activity: Activity) {
        setBoldTypeface(activity.findViewById(R.id.btn_0))
        setBoldTypeface(activity.findViewById(R.id.btn_1))
        setBoldTypeface(activity.findViewById(R.id.btn_2))
        setBoldTypeface(activity.findViewById(R.id.btn_3))
        setBoldTypeface(activity.findViewById(R.id.btn_4))
        setBoldTypeface(activity.findViewById(R.id.btn_5))
        setBoldTypeface(activity.findViewById(R.id.btn_6))
        setBoldTypeface(activity.findViewById(R.id.btn_7))
        setBoldTypeface(activity.findViewById(R.id.btn_8))
        setBoldTypeface(activity.findViewById(R.id.btn_9))
    }

    fun unboldDigitButtons(activity: Activity) {
        setNormalTypeface(activity.findViewById(R.id.btn_0))
        setNormalTypeface(activity.findViewById(R.id.btn_1))
        setNormalTypeface(activity.findViewById(R.id.btn_2))
        setNormalTypeface(activity.findViewById(R.id.btn_3))
        setNormalTypeface(activity.findViewById(R.id.btn_4))
        setNormalTypeface(activity.findViewById(R.id.btn_5))
        setNormalTypeface(activity.findViewById(R.id.btn_6))
        setNormalTypeface(activity.findViewById(R.id.btn_7))
        setNormalTypeface(activity.findViewById(R.id.btn_8))
        setNormalTypeface(activity.findViewById(R.id.btn_9))
    }

    fun boldDownDigitButtons(activity: Activity) {
        setBoldTypeface(activity.findViewById(R.id.btn_0_down))
        setBoldTypeface(activity.findViewById(R.id.btn_1_down))
        setBoldTypeface(activity.findViewById(R.id.btn_2_down))
        setBoldTypeface(activity.findViewById(R.id.btn_3_down))
        setBoldTypeface(activity.findViewById(R.id.btn_4_down))
        setBoldTypeface(activity.findViewById(R.id.btn_5_down))
        setBoldTypeface(activity.findViewById(R.id.btn_6_down))
        setBoldTypeface(activity.findViewById(R.id.btn_7_down))
        setBoldTypeface(activity.findViewById(R.id.btn_8_down))
        setBoldTypeface(activity.findViewById(R.id.btn_9_down))
    }

    fun unboldDownDigitButtons(activity: Activity) {
        setNormalTypeface(activity.findViewById(R.id.btn_0_down))
        setNormalTypeface(activity.findViewById(R.id.btn_1_down))
        setNormalTypeface(activity.findViewById(R.id.btn_2_down))
        setNormalTypeface(activity.findViewById(R.id.btn_3_down))
        setNormalTypeface(activity.findViewById(R.id.btn_4_down))
        setNormalTypeface(activity.findViewById(R.id.btn_5_down))
        setNormalTypeface(activity.findViewById(R.id.btn_6_down))
        setNormalTypeface(activity.findViewById(R.id.btn_7_down))
        setNormalTypeface(activity.findViewById(R.id.btn_8_down))
        setNormalTypeface(activity.findViewById(R.id.btn_9_down))
    }

    fun boldUpDigitButtons(activity: Activity) {
        setBoldTypeface(activity.findViewById(R.id.btn_0_up))
        setBoldTypeface(activity.findViewById(R.id.btn_1_up))
        setBoldTypeface(activity.findViewById(R.id.btn_2_up))
        setBoldTypeface(activity.findViewById(R.id.btn_3_up))
        setBoldTypeface(activity.findViewById(R.id.btn_4_up))
        setBoldTypeface(activity.findViewById(R.id.btn_5_up))
        setBoldTypeface(activity.findViewById(R.id.btn_6_up))
        setBoldTypeface(activity.findViewById(R.id.btn_7_up))
        setBoldTypeface(activity.findViewById(R.id.btn_8_up))
        setBoldTypeface(activity.findViewById(R.id.btn_9_up))
    }
    fun unboldUpDigitButtons(activity: Activity) {
        setNormalTypeface(activity.findViewById(R.id.btn_0_up))
        setNormalTypeface(activity.findViewById(R.id.btn_1_up))
        setNormalTypeface(activity.findViewById(R.id.btn_2_up))
        setNormalTypeface(activity.findViewById(R.id.btn_3_up))
        setNormalTypeface(activity.findViewById(R.id.btn_4_up))
        setNormalTypeface(activity.findViewById(R.id.btn_5_up))
        setNormalTypeface(activity.findViewById(R.id.btn_6_up))
        setNormalTypeface(activity.findViewById(R.id.btn_7_up))
        setNormalTypeface(activity.findViewById(R.id.btn_8_up))
        setNormalTypeface(activity.findViewById(R.id.btn_9_up))
    }

    /**
     * The two-argument setTypeface applies the BOLD style on top of the current typeface, and
     * fakes bold if the font has no bold face.
     */
    private fun setBoldTypeface(button: Button) {
        button.setTypeface(button.typeface, Typeface.BOLD)
    }

    /**
     * Typeface.create makes a NORMAL-style typeface from the current one, which replaces the bold
     * style set by setBoldTypeface.
     */
    private fun setNormalTypeface(button: Button) {
        button.setTypeface(Typeface.create(button.typeface, Typeface.NORMAL))
    }

    /**
     * Takes the options menu that the share-result toggles act on. Passing null makes those
     * toggles no-ops again.
     */
    fun setOptionsMenu(menu: Menu?) {
        optionsMenu = menu
    }
}
