/*
 * Renders a fraction calculation as an HTML string of step-by-step working. buildSolutionHtml
 * writes a localized heading, then the whole expression with each operator tagged by its
 * calculation order and the final result, then one line per SolutionVO step. Each step line chains
 * optional stages (normalized operands, operands with the whole part folded in, a percentage
 * conversion, a temporary result, an unreduced result) joined by " = " and ends with the step
 * result. Operands are formatted through buildUnit or inline span/sup/sub markup with CSS classes.
 * Resources and the decimal separator come from the activity in the static
 * MainFractionCalculatorActivity.theActivity field.
 */
package com.ba.fractioncalculator.service;

import com.ba.fractioncalculator.MainFractionCalculatorActivity;
import com.ba.fractioncalculator.R;
import com.ba.fractioncalculator.service.vo.ExpressionVO;
import com.ba.fractioncalculator.service.vo.Operation;
import com.ba.fractioncalculator.service.vo.SolutionVO;
import com.ba.fractioncalculator.service.vo.UnitVO;
import com.ba.fractioncalculator.settings.SettingsUtils;

import java.math.BigInteger;

public class SolutionBuilder {
	/**
	 * Created eagerly; every method is static, so the instance holds no state.
	 */
	private static SolutionBuilder INSTANCE = new SolutionBuilder();
	
	private SolutionBuilder() {
		
	}
	
	public static SolutionBuilder getInstance() {
		return INSTANCE;
	}

	/**
	 * Output order is fixed: heading span, full expression with result, then the steps in the
	 * order the service's list returns them.
	 */
	public static String buildSolutionHtml(FractionCalculatorService fractionCalculatorService) {
		StringBuilder htmlBuilder = new StringBuilder();
		htmlBuilder.append(openSpan("info-text"));
		htmlBuilder.append(MainFractionCalculatorActivity.theActivity.getResources().getString(R.string.solution));
		htmlBuilder.append(closeSpan());
		htmlBuilder.append(buildMainExpressionWithResult(fractionCalculatorService.getExpression()));
		
		for(SolutionVO solutionVO : fractionCalculatorService.getSolutionVOList()) {
			htmlBuilder.append(buildSolutionExpression(solutionVO));
		}
		
		return htmlBuilder.toString();
	}
	
	/**
	 * The step line is the "(order)" note, two spaces, "left op right =", the optional stages, the
	 * result span, two spaces, and the expression span close. The helper calls below run in the
	 * order their stages appear, and each helper writes its own trailing " = ", so the chain reads
	 * a = b = c.
	 */
	private static String buildSolutionExpression(SolutionVO solutionVO) {
		StringBuilder htmlBuilder = new StringBuilder();
		htmlBuilder.append(openExpressionSpan());
		htmlBuilder.append(openNoteSpan());
		htmlBuilder.append("(");
		htmlBuilder.append(solutionVO.getOrder());
		htmlBuilder.append(")");
		htmlBuilder.append(closeSpan());
		
		htmlBuilder.append(space());
		htmlBuilder.append(space());
		htmlBuilder.append(buildUnit(solutionVO.getLeftUnit(), false));
		htmlBuilder.append(space());
		// The operator shown between the operands is the operation stored on the left unit.
		htmlBuilder.append(solutionVO.getLeftUnit().getOperation().getDisplayedSymbol());
		htmlBuilder.append(space());
		// Only the right operand gets displayPercentage true, so a percent sign can appear on it
		// and never on the left operand.
		htmlBuilder.append(buildUnit(solutionVO.getRightUnit(), true));
		htmlBuilder.append(space());
		htmlBuilder.append(" = ");
		htmlBuilder.append(space());

		// Show caption about normalizing units (when needed)
		showNormalizingUnitsIfNeeded(solutionVO, htmlBuilder);
		
		// Show left and right fractions (main part in fraction)
		includeMainPartInFractionIfNeeded(solutionVO, htmlBuilder);
		
		// Show left as percentage if needed
		showPercentageTransformationIfNeeded(solutionVO, htmlBuilder);
		
		// Show tempResult if needed
		showTempResultIfNeeded(solutionVO, htmlBuilder);
		
		// Show rawResultUnit if needed
		showRawResultIfNeeded(solutionVO, htmlBuilder);

		// Show caption about to what common deno/nume we normilaze the result
		displayNormalizingWhenRawResultNotDisplayed(solutionVO, htmlBuilder);
		
		// Show result
		htmlBuilder.append(openResultSpan());
		htmlBuilder.append(buildUnit(solutionVO.getResultUnit(), false));
		htmlBuilder.append(closeSpan());
		
		htmlBuilder.append(space());
		htmlBuilder.append(space());
		htmlBuilder.append(closeSpan());
		return htmlBuilder.toString();
	}
	
	private static void displayNormalizingWhenRawResultNotDisplayed(SolutionVO solutionVO, StringBuilder htmlBuilder) {
		// Shows the result with its reduction factor only when the raw-result stage is not
		// displayed, a gcd exists, and there is a fraction on the left, on a non-percentage right,
		// or in the result. It uses the raw unit if present, otherwise the final result unit.
		if(!solutionVO.displayRawResultUnit() && solutionVO.getResultGcd() != null && (
				solutionVO.getLeftUnit().hasFraction() ||
				(solutionVO.getRightUnit().hasFraction() && !solutionVO.getRightUnit().isPercentage()) ||
				solutionVO.getResultUnit().hasFraction()
			)) {
			htmlBuilder.append(buildUnit(solutionVO.getRawResultUnit() == null ? solutionVO.getResultUnit() : solutionVO.getRawResultUnit(), false, solutionVO.getResultGcd()));
			htmlBuilder.append(space());
			htmlBuilder.append(" = ");
			htmlBuilder.append(space());
		}
	}

	private static void showTempResultIfNeeded(SolutionVO solutionVO, StringBuilder htmlBuilder) {
		if(solutionVO.displayTempResult()) {
			htmlBuilder.append(buildUnit(solutionVO.getTempResultUnit(), false));
			htmlBuilder.append(space());
			htmlBuilder.append(" = ");
			htmlBuilder.append(space());
		}
	}

	private static void showRawResultIfNeeded(SolutionVO solutionVO, StringBuilder htmlBuilder) {
		if(solutionVO.displayRawResultUnit()) {
			htmlBuilder.append(buildUnit(solutionVO.getRawResultUnit(), false, solutionVO.getResultGcd()));
			htmlBuilder.append(space());
			htmlBuilder.append(" = ");
			htmlBuilder.append(space());
		}
	}

	private static void showPercentageTransformationIfNeeded(SolutionVO solutionVO, StringBuilder htmlBuilder) {
		// This stage runs only when a percentage has an equivalent unit, which replaces the right
		// operand. The left side uses the most processed form: normalized with main part, else
		// normalized, else the original.
		if(solutionVO.getPercentageEqualUnit() != null) {
			UnitVO left = solutionVO.getLeftUnit();
			
			if(solutionVO.getLeftUnitNormilized() != null ) {
				left = solutionVO.getLeftUnitNormilized();
			}
			
			if(solutionVO.getLeftUnitNormilizedWithMainPart() != null) {
				left = solutionVO.getLeftUnitNormilizedWithMainPart();
			}
				
			htmlBuilder.append(buildUnit(left, false));
			htmlBuilder.append(space());
			htmlBuilder.append(solutionVO.getLeftUnit().getOperation().getDisplayedSymbol());
			htmlBuilder.append(space());
			htmlBuilder.append(buildUnit(solutionVO.getPercentageEqualUnit(), true));
			htmlBuilder.append(space());
			htmlBuilder.append(" = ");
			htmlBuilder.append(space());
		}
	}

	private static void showNormalizingUnitsIfNeeded(SolutionVO solutionVO, StringBuilder htmlBuilder) {
		// Runs when either side was normalized; a side that was not normalized is shown in its
		// original form. Each side gets its own gcd, so buildUnit can mark the factor used on that
		// side.
		if(solutionVO.getLeftUnitNormilized() != null || solutionVO.getRightUnitNormilized() != null) {
			// Show left and right normalized
			htmlBuilder.append(buildUnit(solutionVO.getLeftUnitNormilized() == null ? solutionVO.getLeftUnit() : solutionVO.getLeftUnitNormilized(), false, solutionVO.getLeftGcd()));
			htmlBuilder.append(space());
			htmlBuilder.append(solutionVO.getLeftUnit().getOperation().getDisplayedSymbol());
			htmlBuilder.append(space());
			htmlBuilder.append(buildUnit(solutionVO.getRightUnitNormilized() == null ? solutionVO.getRightUnit() : solutionVO.getRightUnitNormilized(), true, solutionVO.getRightGcd()));
			htmlBuilder.append(space());
			htmlBuilder.append(" = ");
			htmlBuilder.append(space());
		}
	}

	private static void includeMainPartInFractionIfNeeded(SolutionVO solutionVO, StringBuilder htmlBuilder) {
		// Runs if either side has a main-part form; each side picks main-part form, else
		// normalized form, else the original, the same order used for the percentage stage.
		if(solutionVO.getLeftUnitNormilizedWithMainPart() != null || solutionVO.getRightUnitNormilizedWithMainPart() != null) {
			UnitVO left = solutionVO.getLeftUnit();
			if(solutionVO.getLeftUnitNormilized() != null) {
				left = solutionVO.getLeftUnitNormilized();
			}
			if(solutionVO.getLeftUnitNormilizedWithMainPart() != null) {
				left = solutionVO.getLeftUnitNormilizedWithMainPart();
			}
				
			UnitVO right = solutionVO.getRightUnit();
			if(solutionVO.getRightUnitNormilized() != null) {
				right = solutionVO.getRightUnitNormilized();
			}
			if(solutionVO.getRightUnitNormilizedWithMainPart() != null) {
				right = solutionVO.getRightUnitNormilizedWithMainPart();
			}
				
			htmlBuilder.append(buildUnit(left, false));
			htmlBuilder.append(space());
			htmlBuilder.append(solutionVO.getLeftUnit().getOperation().getDisplayedSymbol());
			htmlBuilder.append(space());
			htmlBuilder.append(buildUnit(right, true));
			htmlBuilder.append(space());
			htmlBuilder.append(" = ");
			htmlBuilder.append(space());
		}
	}

	/**
	 * Passing null as reducedValue makes buildUnit write no factor marks.
	 */
	private final static String buildUnit(UnitVO unitVO, boolean displayPercentage) {
		return buildUnit(unitVO, displayPercentage, null);
	}

	/**
	 * Writes the sign padded with non-breaking spaces, the whole number, then the fraction as a
	 * numerator sup and a denominator sub inside a frac span. With a reducedValue, each of the two
	 * numbers gets " •" plus the struck-through factor. For example, 6/8 with factor 2 renders as
	 * "6 • 2" over "8 • 2", with each 2 struck through.
	 */
	private final static String buildUnit(UnitVO unitVO, boolean displayPercentage, BigInteger reducedValue) {
		StringBuilder htmlBuilder = new StringBuilder();
		
		if(unitVO.isNegative()) {
			htmlBuilder.append(space());
			htmlBuilder.append("-");
			htmlBuilder.append(space());
		}

		String mainNumber = unitVO.getMainNumber();
		
		htmlBuilder.append(openMainNumberSpan());
		// String.replace swaps every "." in the main number for the separator chosen in settings.
		htmlBuilder.append(mainNumber.replace(".", SettingsUtils.getInstance().getDecimalSeparator(MainFractionCalculatorActivity.theActivity)));
		htmlBuilder.append(closeSpan());
		
		if(unitVO.hasFraction()) {
			String dot = "";
			if(reducedValue != null) {
				dot = " \u2022";
			}
			htmlBuilder.append(openFracSpan());
			htmlBuilder.append(openFracSup());
			htmlBuilder.append(unitVO.getUpFractionNumber() + dot);
			if(reducedValue != null) {
				htmlBuilder.append(space());
				htmlBuilder.append(openStrikeSpan());
				htmlBuilder.append(reducedValue);
				htmlBuilder.append(closeSpan());
			}
			htmlBuilder.append(closeSup());
			htmlBuilder.append(openFracSub());
			htmlBuilder.append(unitVO.getDownFractionNumber() + dot);
			if(reducedValue != null) {
				htmlBuilder.append(space());
				htmlBuilder.append(openStrikeSpan());
				htmlBuilder.append(reducedValue);
				htmlBuilder.append(closeSpan());
			}
			htmlBuilder.append(closeSub());
			htmlBuilder.append(closeSpan());
		}
		
		// The percent sign needs both the unit's percentage flag and the caller's
		// displayPercentage flag.
		if(unitVO.isPercentage() && displayPercentage) {
			htmlBuilder.append("%");
		}
		
		return htmlBuilder.toString();
	}
	
	/**
	 * Each unit in the left-to-equal list is written as opening parentheses, sign, whole number,
	 * fraction, percent sign, closing parentheses, two spaces and the operator symbol. The
	 * operator gets a superscript "(n)" with its calculation order, or a plain space when the
	 * operation is NONE.
	 */
	private static String buildMainExpressionWithResult(ExpressionVO expression) {
		StringBuilder htmlBuilder = new StringBuilder();
		htmlBuilder.append(openExpressionSpan());
		
		// The same counter is reset to zero by each parenthesis loop, so it carries nothing
		// between units.
		int i =0;
		for(UnitVO unitVO : expression.getLeftToEqualUnits()) {

			// Each parenthesis goes in its own mainNumber span so it is styled like the numbers.
			for(i =0; i<unitVO.getOpenedParenthesis(); i++) {
				htmlBuilder.append(openMainNumberSpan());
				htmlBuilder.append("(");
				htmlBuilder.append(closeSpan());
			}

			if(unitVO.isNegative()) {
				htmlBuilder.append("-");
			}

			String mainNumber = unitVO.getMainNumber();
			
			htmlBuilder.append(openMainNumberSpan());
			htmlBuilder.append(mainNumber.replace(".", SettingsUtils.getInstance().getDecimalSeparator(MainFractionCalculatorActivity.theActivity)));
			htmlBuilder.append(closeSpan());
			
			if(unitVO.hasFraction()) {
				htmlBuilder.append(openFracSpan());
				htmlBuilder.append(openFracSup());
				htmlBuilder.append(unitVO.getUpFractionNumber());
				htmlBuilder.append(closeSup());
				htmlBuilder.append(openFracSub());
				htmlBuilder.append(unitVO.getDownFractionNumber());
				htmlBuilder.append(closeSub());
				htmlBuilder.append(closeSpan());
			}
			
			if(unitVO.isPercentage()) {
				htmlBuilder.append("%");
			}
			
			for(i =0; i<unitVO.getClosedParenthesis(); i++) {
				htmlBuilder.append(openMainNumberSpan());
				htmlBuilder.append(")");
				htmlBuilder.append(closeSpan());
			}
			
			// Two plain spaces are written here, unlike the &nbsp; entities used elsewhere.
			htmlBuilder.append(" ");
			htmlBuilder.append(" ");
			htmlBuilder.append(unitVO.getOperation().getDisplayedSymbol());
			
			if(unitVO.getOperation() != Operation.NONE) {
				htmlBuilder.append(openTopSup());
				htmlBuilder.append("(");
				htmlBuilder.append(unitVO.getCalculationOrder());
				htmlBuilder.append(")");
				htmlBuilder.append(closeSup());
			} else {
				htmlBuilder.append(" ");
			}
			
		}
		
		htmlBuilder.append(space());
		htmlBuilder.append(" = ");
		htmlBuilder.append(space());
		htmlBuilder.append(openResultSpan());
		
		// The displayed result is the first element of getUnits(); get(0) throws
		// IndexOutOfBoundsException if that list is empty.
		UnitVO result = expression.getUnits().get(0);
		
        // The minus sign is written with no padding here, unlike in buildUnit.
        if(result.isNegative()) {
          htmlBuilder.append("-");
        }

		htmlBuilder.append(openMainNumberSpan());
		htmlBuilder.append(result.getMainNumber().replace(".", SettingsUtils.getInstance().getDecimalSeparator(MainFractionCalculatorActivity.theActivity)));
		htmlBuilder.append(closeSpan());
		
		// The result never gets a percent sign or reduction marks in this summary line.
		if(result.hasFraction()) {
			htmlBuilder.append(openFracSpan());
			htmlBuilder.append(openFracSup());
			htmlBuilder.append(result.getUpFractionNumber());
			htmlBuilder.append(closeSup());
			htmlBuilder.append(openFracSub());
			htmlBuilder.append(result.getDownFractionNumber());
			htmlBuilder.append(closeSub());
			htmlBuilder.append(closeSpan());
		}
		
		// The first close ends the result span and the second ends the expression span opened at
		// the top.
		htmlBuilder.append(closeSpan());
		htmlBuilder.append(closeSpan());
		return htmlBuilder.toString();
	}

	/**
	 * The non-breaking space entity is used because HTML collapses runs of ordinary whitespace,
	 * and this keeps the gaps around operators and "=".
	 */
	private static String space() {
		return "&nbsp;";
	}
	
	private static String openExpressionSpan() {
		return openSpan("expression");
	}

	private static String openResultSpan() {
		return openSpan("result");
	}

	private static String openNoteSpan() {
		return openSpan("note");
	}

	private static String openMainNumberSpan() {
		return openSpan("mainNumber");
	}

	private static String openStrikeSpan() {
		return openSpan("strike");
	}

	private static String openFracSpan() {
		return openSpan("frac");
	}

	/**
	 * The class name is inserted as given; every caller in this class passes a fixed literal.
	 */
	private static String openSpan(String cssClass) {
		return "<span class=\"" + cssClass + "\">";
	}

	/**
	 * The denominator goes in a sub and the numerator in a sup, both with class frac, inside a
	 * span also classed frac.
	 */
	private static String openFracSub() {
		return "<sub class=\"frac\">";
	}

	private static String openFracSup() {
		return "<sup class=\"frac\">";
	}

	/**
	 * The "top" class marks the calculation-order superscript after an operator, as distinct from
	 * fraction superscripts.
	 */
	private static String openTopSup() {
		return "<sup class=\"top\">";
	}

	private static String closeSpan() {
		return "</span>";
	}

	private static String closeSub() {
		return "</sub>";
	}

	private static String closeSup() {
		return "</sup>";
	}
}
