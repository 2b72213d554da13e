/*
 * Gathers the calculator screen's views into one holder, looking each up once by id when the
 * holder is built, so the activity's layout must already be inflated at that point. The init block
 * gives the main expression, solution and history lists their layout managers and animators. It
 * also adds a listener that keeps the newest expression item scrolled into view. The second
 * expression card, used only in compare mode, is looked up and configured lazily on first request
 * and then cached. Mode switches toggle visibility, clickability, outlines and the equals label
 * across these shared views. Other methods show or hide menu items and the ad container, and
 * switch digit button weights between bold and normal.
 */
package com.ba.fractioncalculator.frontend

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
import com.ba.fractioncalculator.utils.UiUtils
import com.google.android.material.card.MaterialCardView
import com.google.android.material.navigation.NavigationView

class Components(activity: Activity) {
    // FRACTION ROW BUTTONS
    val btnSqUp: Button = activity.findViewById(R.id.btn_sq_up)
    val btnPwrUp: Button = activity.findViewById(R.id.btn_pwr_up)
    val btnSignUp: Button = activity.findViewById(R.id.btn_sign_up)
    val btnLeftParUp: Button = activity.findViewById(R.id.btn_lpar_up)
    val btnRightParUp: Button = activity.findViewById(R.id.btn_rpar_up)
    val btnDivUp: Button = activity.findViewById(R.id.btn_div_up)
    val btnMultUp: Button = activity.findViewById(R.id.btn_mult_up)
    val btnMinusUp: Button = activity.findViewById(R.id.btn_minus_up)
    val btnPlusUp: Button = activity.findViewById(R.id.btn_plus_up)
    val btnUpFractionDelete: Button = activity.findViewById(R.id.btn_delete_up)
    val btnDecimalUp: Button = activity.findViewById(R.id.btn_decimal_up)
    val btnMoreUp: Button = activity.findViewById(R.id.btn_more_up)
    val btnMoreUpSec: Button = activity.findViewById(R.id.btn_more_up_secondary)

    // SECOND FRACTION ROW BUTTONS
    val btnSqDown: Button = activity.findViewById(R.id.btn_sq_down)
    val btnPwrDown: Button = activity.findViewById(R.id.btn_pwr_down)
    val btnSignDown: Button = activity.findViewById(R.id.btn_sign_down)
    val btnLeftParDown: Button = activity.findViewById(R.id.btn_lpar_down)
    val btnRightParDown: Button = activity.findViewById(R.id.btn_rpar_down)
    val btnDivDown: Button = activity.findViewById(R.id.btn_div_down)
    val btnMultDown: Button = activity.findViewById(R.id.btn_mult_down)
    val btnMinusDown: Button = activity.findViewById(R.id.btn_minus_down)
    val btnPlusDown: Button = activity.findViewById(R.id.btn_plus_down)
    val btnDownFractionDelete: Button = activity.findViewById(R.id.btn_delete_down)
    val btnDecimalDown: Button = activity.findViewById(R.id.btn_decimal_down)
    val btnMoreDown: Button = activity.findViewById(R.id.btn_more_down)
    val btnMoreDownSec: Button = activity.findViewById(R.id.btn_more_down_secondary)

    // EMPTY TEXT VIEWS
    val tvEmpty1Up: TextView = activity.findViewById(R.id.tv_empty_1_up)
    val tvEmpty2Up: TextView = activity.findViewById(R.id.tv_empty_2_up)
    val tvEmpty3Up: TextView = activity.findViewById(R.id.tv_empty_3_up)

    val tvEmpty1Down: TextView = activity.findViewById(R.id.tv_empty_1_down)
    val tvEmpty2Down: TextView = activity.findViewById(R.id.tv_empty_2_down)
    val tvEmpty3Down: TextView = activity.findViewById(R.id.tv_empty_3_down)

    // OTHER VIEWS
    val btnDelete: Button = activity.findViewById(R.id.btn_delete)
    val btnDecimal: Button = activity.findViewById(R.id.btn_decimal)
    val btnSolution: Button = activity.findViewById(R.id.btn_solution)
    val btnActionSolution: ImageButton = activity.findViewById(R.id.btn_action_solution)
    private val btnEquals: Button = activity.findViewById(R.id.btn_equals)

    // MAIN CARDVIEWS
    private var cardViewExpressionSecondary: MaterialCardView? = null
    /**
     * This lookup is not scoped to a container; the two scoped lookups below search only inside
     * the main container because the secondary container reuses the same child ids.
     */
    val cardViewExpressionMain: MaterialCardView = activity.findViewById(R.id.card_view_expression)
    val cardViewSolution: CardView = activity.findViewById(R.id.card_view_solution)
    val cardViewHistory: CardView = activity.findViewById(R.id.card_view_history)
    val cardViewKeypad: CardView = activity.findViewById(R.id.card_view_keypad)

    // NAVIGATION VIEW
    val navigationView: NavigationView = activity.findViewById(R.id.nav_view)
    /**
     * Header index 0 is cast directly, so the navigation view must have at least one header whose
     * root is a RelativeLayout, or construction throws.
     */
    private val layoutNavHeader = navigationView.getHeaderView(0) as RelativeLayout

    // OTHER
    val textViewDecimal: TextView = activity.findViewById(R.id.text_decimal_result)
    private val layoutFullExpressionMain: LinearLayout = getMainExpressionContainer(activity).findViewById(R.id.layout_full_expression)
    /**
     * Cached by getRecyclerViewExpressionSecondary, which also attaches its layout manager and
     * scroll listener the first time it runs.
     */
    private var recyclerViewExpressionSecondary: RecyclerView? = null
    val recyclerViewExpressionMain: RecyclerView = getMainExpressionContainer(activity).findViewById(R.id.recycler_view_expression)
    val recyclerViewSolution: RecyclerView = activity.findViewById(R.id.recycler_view_solution)
    val recyclerViewHistory: RecyclerView = activity.findViewById(R.id.recycler_view_history)
    private val layoutAdsContainer: LinearLayout = activity.findViewById(R.id.ad_view_container)
    val layoutSolutionFeedback: ConstraintLayout = activity.findViewById(R.id.layout_solution_feedback_group)
    val layoutSolutionFeedbackDetails: ScrollView = activity.findViewById(R.id.layout_solution_feedback_details)
    val layoutSolution: RelativeLayout = activity.findViewById(R.id.layout_solution)
    /**
     * Assigned from outside once the options menu exists; until then the share-result show and
     * hide calls do nothing because of the safe calls.
     */
    var mainMenu: Menu? = null

    // COMPARISONS
    val textViewCompareResult: TextView = activity.findViewById(R.id.compare_result)

    init {
        // The expression is laid out horizontally as a row of items.
        val layoutManagerExpression =
            WrapContentLinearLayoutManager(
                activity,
                RecyclerView.HORIZONTAL,
                false
            )
        // Stacking from the end keeps the last item pinned to the right edge while the row is
        // shorter than the list.
        layoutManagerExpression.stackFromEnd = true
        recyclerViewExpressionMain.layoutManager = layoutManagerExpression
        recyclerViewExpressionMain.itemAnimator = DefaultItemAnimator()

        val layoutManagerSolution =
            WrapContentLinearLayoutManager(
                activity,
                RecyclerView.VERTICAL,
                false
            )
        // Fixed size tells the list that adapter changes do not resize it, so item updates skip a
        // full relayout of the parent.
        recyclerViewSolution.setHasFixedSize(true)
        recyclerViewSolution.layoutManager = layoutManagerSolution
        recyclerViewSolution.itemAnimator = DefaultItemAnimator()

        val layoutManagerHistory =
            WrapContentLinearLayoutManager(
                activity,
                RecyclerView.VERTICAL,
                false
            )
        recyclerViewHistory.setHasFixedSize(true)
        recyclerViewHistory.layoutManager = layoutManagerHistory
        recyclerViewHistory.itemAnimator = DefaultItemAnimator()

        // Automatically scroll view to the right on any expression length
        layoutFullExpressionMain.viewTreeObserver.addOnGlobalLayoutListener {
            // The listener fires on every layout pass of the tree, not only when items change. For
            // example, a root width of 1080 and a layout width of 800 give diff 280, which
            // triggers the scroll; a layout as wide as the root gives 0 and nothing happens.
            val diff: Int = layoutFullExpressionMain.rootView.width - layoutFullExpressionMain.width

            // If layout is narrower than the root view
            if (diff > 1) {
                // The adapter must already be attached when the first layout pass fires, because
                // the non-null assertion throws on a missing adapter.
                val itemCount = recyclerViewExpressionMain.adapter?.itemCount!!

                // An empty expression has no last position to scroll to. With five items the list
                // scrolls smoothly to position 4.
                if (itemCount >= 1) {
                    recyclerViewExpressionMain.smoothScrollToPosition(itemCount - 1)
                }
            }
        }
    }

    /**
     * The container is looked up again on each call rather than being cached.
     */
    private fun getMainExpressionContainer(activity: Activity): LinearLayout =
        activity.findViewById(R.id.container_card_view_expression_main)

    private fun getSecondaryExpressionContainer(activity: Activity): LinearLayout =
        activity.findViewById(R.id.container_card_view_expression_secondary)

    /**
     * Elvis plus also caches on the first call. The lookup is scoped to the secondary container so
     * it does not return the main card, which has the same id.
     */
    fun getCardViewExpressionSecondary(activity: Activity): MaterialCardView =
        cardViewExpressionSecondary
            ?: getSecondaryExpressionContainer(activity).findViewById<MaterialCardView>(R.id.card_view_expression).also { cardViewExpressionSecondary = it }

    /**
     * On the first call this finds the secondary list, caches it and sets it up like the main
     * list, and later calls return the cached instance. Because setup happens here, the listener
     * is registered only once, however many times the getter is called.
     */
    fun getRecyclerViewExpressionSecondary(activity: Activity): RecyclerView =
        recyclerViewExpressionSecondary
            ?: getSecondaryExpressionContainer(activity).findViewById<RecyclerView>(R.id.recycler_view_expression).also {recyclerView ->
                recyclerViewExpressionSecondary = recyclerView

                val layoutManager =
                    WrapContentLinearLayoutManager(
                        activity,
                        RecyclerView.HORIZONTAL,
                        false
                    )
                layoutManager.stackFromEnd = true
                recyclerView.layoutManager = layoutManager

                recyclerView.itemAnimator = DefaultItemAnimator()

                // Automatically scroll view to the right on any expression length
                val layoutFullExpression: LinearLayout = getSecondaryExpressionContainer(activity).findViewById(R.id.layout_full_expression)
                // The same right-scroll rule as the main row is applied, measured against the
                // secondary container's own full-expression layout.
                layoutFullExpression.viewTreeObserver.addOnGlobalLayoutListener {
                    val diff: Int = layoutFullExpression.rootView.width - layoutFullExpression.width

                    // If layout is narrower than the root view
                    if (diff > 1) {
                        val itemCount = recyclerView.adapter?.itemCount!!

                        if (itemCount >= 1) {
                            recyclerView.smoothScrollToPosition(itemCount - 1)
                        }
                    }
                }
            }

    fun hideAds() {
        // GONE removes the ad container from layout, so the surrounding views reclaim its space.
        layoutAdsContainer.visibility = View.GONE
    }

    fun hideBuyMenus() {
    }

    fun hideMainMenuShareResult() {
        // A missing menu, or a menu without this item, makes the call a no-op.
        mainMenu?.findItem(R.id.menu_item_share_result)?.isVisible = false
    }

    fun hideRewardedAdsMenu() {
    }

    fun hideMenuElement(id: Int) {
        // An id absent from the drawer menu yields null from findItem, so the call does nothing.
        navigationView.menu.findItem(id)?.isVisible = false
    }

    fun setDownFractionButtonsBold(activity: Activity) {
        // The ten digit buttons are looked up by id on each call instead of being held as fields;
        // each id must resolve to a Button or the call fails.
        setTypefaceBold(activity.findViewById(R.id.btn_0_down))
        setTypefaceBold(activity.findViewById(R.id.btn_1_down))
        setTypefaceBold(activity.findViewById(R.id.btn_2_down))
        setTypefaceBold(activity.findViewById(R.id.btn_3_down))
        setTypefaceBold(activity.findViewById(R.id.btn_4_down))
        setTypefaceBold(activity.findViewById(R.id.btn_5_down))
        setTypefaceBold(activity.findViewById(R.id.btn_6_down))
        setTypefaceBold(activity.findViewById(R.id.btn_7_down))
        setTypefaceBold(activity.findViewById(R.id.btn_8_down))
        setTypefaceBold(activity.findViewById(R.id.btn_9_down))
    }

    fun setDownFractionButtonsNormal(activity: Activity) {
        setTypefaceNormal(activity.findViewById(R.id.btn_0_down))
        setTypefaceNormal(activity.findViewById(R.id.btn_1_down))
        setTypefaceNormal(activity.findViewById(R.id.btn_2_down))
        setTypefaceNormal(activity.findViewById(R.id.btn_3_down))
        setTypefaceNormal(activity.findViewById(R.id.btn_4_down))
        setTypefaceNormal(activity.findViewById(R.id.btn_5_down))
        setTypefaceNormal(activity.findViewById(R.id.btn_6_down))
        setTypefaceNormal(activity.findViewById(R.id.btn_7_down))
        setTypefaceNormal(activity.findViewById(R.id.btn_8_down))
        setTypefaceNormal(activity.findViewById(R.id.btn_9_down))
    }

    fun setMainButtonsBold(activity: Activity) {
        setTypefaceBold(activity.findViewById(R.id.btn_0))
        setTypefaceBold(activity.findViewById(R.id.btn_1))
        setTypefaceBold(activity.findViewById(R.id.btn_2))
        setTypefaceBold(activity.findViewById(R.id.btn_3))
        setTypefaceBold(activity.findViewById(R.id.btn_4))
        setTypefaceBold(activity.findViewById(R.id.btn_5))
        setTypefaceBold(activity.findViewById(R.id.btn_6))
        setTypefaceBold(activity.findViewById(R.id.btn_7))
        setTypefaceBold(activity.findViewById(R.id.btn_8))
        setTypefaceBold(activity.findViewById(R.id.btn_9))
    }

    fun setMainButtonsNormal(activity: Activity) {
        setTypefaceNormal(activity.findViewById(R.id.btn_0))
        setTypefaceNormal(activity.findViewById(R.id.btn_1))
        setTypefaceNormal(activity.findViewById(R.id.btn_2))
        setTypefaceNormal(activity.findViewById(R.id.btn_3))
        setTypefaceNormal(activity.findViewById(R.id.btn_4))
        setTypefaceNormal(activity.findViewById(R.id.btn_5))
        setTypefaceNormal(activity.findViewById(R.id.btn_6))
        setTypefaceNormal(activity.findViewById(R.id.btn_7))
        setTypefaceNormal(activity.findViewById(R.id.btn_8))
        setTypefaceNormal(activity.findViewById(R.id.btn_9))
    }

    fun setUpFractionButtonsBold(activity: Activity) {
        setTypefaceBold(activity.findViewById(R.id.btn_0_up))
        setTypefaceBold(activity.findViewById(R.id.btn_1_up))
        setTypefaceBold(activity.findViewById(R.id.btn_2_up))
        setTypefaceBold(activity.findViewById(R.id.btn_3_up))
        setTypefaceBold(activity.findViewById(R.id.btn_4_up))
        setTypefaceBold(activity.findViewById(R.id.btn_5_up))
        setTypefaceBold(activity.findViewById(R.id.btn_6_up))
        setTypefaceBold(activity.findViewById(R.id.btn_7_up))
        setTypefaceBold(activity.findViewById(R.id.btn_8_up))
        setTypefaceBold(activity.findViewById(R.id.btn_9_up))
    }

    fun setUpFractionButtonsNormal(activity: Activity) {
        setTypefaceNormal(activity.findViewById(R.id.btn_0_up))
        setTypefaceNormal(activity.findViewById(R.id.btn_1_up))
        setTypefaceNormal(activity.findViewById(R.id.btn_2_up))
        setTypefaceNormal(activity.findViewById(R.id.btn_3_up))
        setTypefaceNormal(activity.findViewById(R.id.btn_4_up))
        setTypefaceNormal(activity.findViewById(R.id.btn_5_up))
        setTypefaceNormal(activity.findViewById(R.id.btn_6_up))
        setTypefaceNormal(activity.findViewById(R.id.btn_7_up))
        setTypefaceNormal(activity.findViewById(R.id.btn_8_up))
        setTypefaceNormal(activity.findViewById(R.id.btn_9_up))
    }

    private fun setTypefaceBold(button: Button) {
        // The two-argument overload derives a bold variant from the current typeface, falling back
        // to synthetic bolding if the family has no bold face.
        button.setTypeface(button.typeface, Typeface.BOLD)
    }

    private fun setTypefaceNormal(button: Button) {
        // Typeface.create with NORMAL builds a regular variant of the current family, which undoes
        // setTypefaceBold.
        button.setTypeface(Typeface.create(button.typeface, Typeface.NORMAL))
    }

    fun showBuyMenu() {
    }

    fun showMainMenuShareResult() {
        mainMenu?.findItem(R.id.menu_item_share_result)?.isVisible = true
    }

    fun showMenuElement(id: Int) {
        navigationView.menu.findItem(id)?.isVisible = true
    }

    fun updateUiForCalculatorMode(activity: Activity) {
        // The secondary container is fetched directly and not through the cached getters, because
        // hiding it needs no list setup.
        val layoutExpressionSecondary: LinearLayout = activity.findViewById(R.id.container_card_view_expression_secondary)

        textViewCompareResult.visibility = View.GONE

        // Hiding the container also hides the cached secondary card and list inside it. They keep
        // their state for the next switch to compare mode.
        layoutExpressionSecondary.visibility = View.GONE
        // In calculator mode only one expression exists, so the main card is not selectable and
        // loses its outline.
        cardViewExpressionMain.isClickable = false
        cardViewExpressionMain.strokeWidth = 0

        // INVISIBLE keeps the decimal line's space reserved, unlike compare mode, which uses GONE.
        textViewDecimal.visibility = View.INVISIBLE

        btnEquals.text = "="
    }

    fun updateUiForCompareMode(activity: Activity) {
        textViewCompareResult.visibility = View.VISIBLE
        // The comparison starts at "?" until a result is written here.
        textViewCompareResult.text = "?"

        val layoutExpressionSecondary: LinearLayout = activity.findViewById(R.id.container_card_view_expression_secondary)
        layoutExpressionSecondary.visibility = View.VISIBLE
        // Each expression card carries its own solution action button, and this hides the one
        // inside the secondary container.
        layoutExpressionSecondary.findViewById<ImageButton>(R.id.btn_action_solution).visibility = View.GONE

        btnActionSolution.visibility = View.GONE

        textViewDecimal.visibility = View.GONE

        // Both cards become clickable so either expression can be chosen for input.
        cardViewExpressionMain.isClickable = true
        // Calling the getter here also runs the first-time lookup and caching of the secondary
        // card if that has not happened yet.
        getCardViewExpressionSecondary(activity).isClickable = true

        // The main card starts with a 4-pixel outline and the secondary with none, so the outline
        // marks which expression is active when compare mode opens.
        cardViewExpressionMain.strokeWidth = 4
        getCardViewExpressionSecondary(activity).strokeWidth = 0

        cardViewExpressionMain.strokeColor = UiUtils.getPrimaryColor(activity)
        // Both cards get the primary color so that whichever card later receives a nonzero stroke
        // width draws it in the same color.
        getCardViewExpressionSecondary(activity).strokeColor = UiUtils.getPrimaryColor(activity)

        // The equals key reads "?" in compare mode and is set back to "=" by
        // updateUiForCalculatorMode.
        btnEquals.text = "?"
    }
}
