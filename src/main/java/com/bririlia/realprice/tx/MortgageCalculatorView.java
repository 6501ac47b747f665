/*
 * Mortgage-calculator card that inflates its own layout and keeps six text inputs in step with
 * four result views. Total price drives the loan amount through the ratio, and typing a loan
 * amount rewrites the ratio; two one-shot flags stop those two watchers from feeding each other.
 * Every watcher ends in recalculate(), which rereads all inputs and shows the down payment and
 * either one amortized monthly payment or an interest-only grace payment followed by an amortized
 * payment. Callers should call setInitialTotalPriceWan() after construction to restore saved
 * inputs and seed the price.
 */
package com.bririlia.realprice.tx;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririlia.realprice.R;
import com.bririlia.realprice.utils.PrefUtils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Mortgage calculator card: standard amortized loan with an optional
 * grace period. Total price is pre-filled but stays editable.
 *
 * Loan ratio, years, rate and grace years are persisted via PrefUtils.
 */
public class MortgageCalculatorView extends LinearLayout {

    /**
     * Preference keys for the four inputs that survive restarts; total price and loan amount are
     * not stored.
     */
    private static final String PREF_LOAN_RATIO    = "mortgage-loan-ratio";
    private static final String PREF_LOAN_YEARS    = "mortgage-loan-years";
    private static final String PREF_ANNUAL_RATE   = "mortgage-annual-rate";
    private static final String PREF_GRACE_YEARS   = "mortgage-grace-years";

    private EditText mTotalPrice;        // 萬 — auto-filled, still editable
    private EditText mLoanRatio;         // %
    private EditText mLoanAmount;        // 萬 (two-way bound to ratio)
    private EditText mLoanYears;
    private EditText mAnnualRate;
    private EditText mGraceYears;

    private TextView mResultDownPayment;
    private TextView mResultMonthly;
    private TextView mResultGraceMonthly;
    private TextView mResultAfterGraceMonthly;

    /**
     * Row containers that recalculate() toggles: the single monthly row when there is no grace
     * period, and the grace and after-grace rows otherwise.
     */
    private View mRowMonthly;
    private View mRowGraceMonthly;
    private View mRowAfterGraceMonthly;

    // Anti-loop flag: amount <-> ratio sync sets this to silence the other side's watcher.
    private boolean mSkipAmountSync = false;
    /**
     * The same one-shot skip for the ratio watcher, set only by the loan-amount watcher just
     * before it writes the ratio.
     */
    private boolean mSkipRatioSync  = false;

    /**
     * All three constructors go through init(), so the card behaves the same whether it is built
     * in code or inflated from XML.
     */
    public MortgageCalculatorView(Context context) {
        super(context);
        init(context);
    }

    public MortgageCalculatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MortgageCalculatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every input must be looked up before setupTextWatchers() runs, because it attaches a
     * listener to each field.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_mortgage_calculator, this, true);

        mTotalPrice = findViewById(R.id.mc_total_price);
        mLoanRatio  = findViewById(R.id.mc_loan_ratio);
        mLoanAmount = findViewById(R.id.mc_loan_amount);
        mLoanYears  = findViewById(R.id.mc_loan_years);
        mAnnualRate = findViewById(R.id.mc_annual_rate);
        mGraceYears = findViewById(R.id.mc_grace_years);

        mResultDownPayment     = findViewById(R.id.mc_result_down_payment);
        mResultMonthly         = findViewById(R.id.mc_result_monthly);
        mResultGraceMonthly    = findViewById(R.id.mc_result_grace_monthly);
        mResultAfterGraceMonthly = findViewById(R.id.mc_result_after_grace_monthly);

        mRowMonthly          = findViewById(R.id.mc_row_monthly);
        mRowGraceMonthly     = findViewById(R.id.mc_row_grace_monthly);
        mRowAfterGraceMonthly = findViewById(R.id.mc_row_after_grace_monthly);

        setupTextWatchers();
    }

    /**
     * If totalPriceWan > 0, pre-fill both total price and loan amount.
     * Restore saved ratio/years/rate/grace from PREF.
     */
    public void setInitialTotalPriceWan(int totalPriceWan) {
        Context ctx = getContext();

        // Restore defaults from PREF (fallback to sane values).
        String savedRatio  = PrefUtils.getString(ctx, null, PREF_LOAN_RATIO, "80");
        String savedYears  = PrefUtils.getString(ctx, null, PREF_LOAN_YEARS, "30");
        String savedRate   = PrefUtils.getString(ctx, null, PREF_ANNUAL_RATE, "2.5");
        String savedGrace  = PrefUtils.getString(ctx, null, PREF_GRACE_YEARS, "0");

        // Each setText fires its watcher, which writes the value straight back to prefs and
        // recalculates; the ratio watcher also resyncs the loan amount against whatever total is
        // already present.
        mLoanRatio.setText(savedRatio);
        mLoanYears.setText(savedYears);
        mAnnualRate.setText(savedRate);
        mGraceYears.setText(savedGrace);

        // With zero or a negative value, the total and loan fields keep whatever text they already
        // hold.
        if (totalPriceWan > 0) {
            // Fill total price (one-shot — user may edit) and the loan amount that
            // follows from saved ratio. Use mSkipAmountSync to prevent the loan amount
            // watcher from echoing back into the ratio.
            double ratio = parse(savedRatio);
            mSkipAmountSync = true;
            mTotalPrice.setText(String.valueOf(totalPriceWan));
            // For example, 1200 萬 at a saved ratio of 80 fills the loan amount with "960".
            mLoanAmount.setText(formatNumber(totalPriceWan * ratio / 100.0));
        }
        // Trigger recalculation for the initial set.
        recalculate();
    }

    /**
     * Listeners hold no state of their own; the cross-field sync depends only on the two skip
     * flags and on comparing text before writing.
     */
    private void setupTextWatchers() {
        // Total price → auto-update loan amount from current ratio.
        mTotalPrice.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                double total = parse(s.toString());
                double ratio = parse(mLoanRatio.getText().toString());
                String loanStr = formatNumber(total * ratio / 100.0);
                // The flag is set only when the text will actually change, because only a real
                // setText fires the loan watcher that clears it; a leftover flag would swallow the
                // user's next amount edit.
                if (!mLoanAmount.getText().toString().equals(loanStr)) {
                    mSkipAmountSync = true;
                    mLoanAmount.setText(loanStr);
                }
                recalculate();
            }
        });

        // Ratio → update loan amount (user typed on ratio side, so loan follows).
        mLoanRatio.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // This skips resyncing when the loan-amount watcher wrote this ratio, so a rounded
                // ratio can't overwrite a typed amount: 333.33 of 1000 gives "33.33", which would
                // otherwise turn back into "333.3".
                if (mSkipRatioSync) {
                    mSkipRatioSync = false;
                } else {
                    double total = parse(mTotalPrice.getText().toString());
                    double ratio = parse(s.toString());
                    String loanStr = formatNumber(total * ratio / 100.0);
                    if (!mLoanAmount.getText().toString().equals(loanStr)) {
                        mSkipAmountSync = true;
                        mLoanAmount.setText(loanStr);
                    }
                }
                // The ratio is stored even when it was derived from the amount, so a later restore
                // starts from the last effective ratio.
                PrefUtils.setString(getContext(), null, PREF_LOAN_RATIO, s.toString());
                recalculate();
            }
        });

        // Loan amount → update ratio (user overrode amount directly).
        mLoanAmount.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mSkipAmountSync) {
                    mSkipAmountSync = false; // consume the one-shot skip
                } else {
                    double total = parse(mTotalPrice.getText().toString());
                    double loan  = parse(s.toString());
                    // Without a positive total, no ratio can be derived, so the ratio field is
                    // left as it is.
                    if (total > 0) {
                        String ratioStr = formatNumber(loan / total * 100.0);
                        if (!mLoanRatio.getText().toString().equals(ratioStr)) {
                            mSkipRatioSync = true;
                            mLoanRatio.setText(ratioStr);
                        }
                    }
                }
                recalculate();
            }
        });

        // Years, rate and grace store their raw text, even blank or non-numeric, and then
        // recalculate; parse() later treats unusable text as 0.
        mLoanYears.addTextChangedListener(new SimpleTextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                PrefUtils.setString(getContext(), null, PREF_LOAN_YEARS, s.toString());
                recalculate();
            }
        });
        mAnnualRate.addTextChangedListener(new SimpleTextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                PrefUtils.setString(getContext(), null, PREF_ANNUAL_RATE, s.toString());
                recalculate();
            }
        });
        mGraceYears.addTextChangedListener(new SimpleTextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                PrefUtils.setString(getContext(), null, PREF_GRACE_YEARS, s.toString());
                recalculate();
            }
        });
    }

    /**
     * Every input is reread on each call, with blank or invalid text counted as 0, so the result
     * does not depend on which watcher fired or in what order.
     */
    private void recalculate() {
        double totalWan  = parse(mTotalPrice.getText().toString());
        double loanWan   = parse(mLoanAmount.getText().toString());
        double years     = parse(mLoanYears.getText().toString());
        double ratePct   = parse(mAnnualRate.getText().toString());
        double graceYrs  = parse(mGraceYears.getText().toString());

        // Inputs are in 萬 (10,000 TWD), so 800 萬 becomes 8,000,000 here.
        double loanTwd   = loanWan * 10000.0;
        double downTwd   = Math.max(0, totalWan - loanWan) * 10000.0;
        double monthlyRate = ratePct / 100.0 / 12.0;
        // The casts truncate: 2.5 years gives 30 months, and 1.05 years gives 12 months, not 12.6.
        int    totalMonths = (int) (years * 12);
        int    graceMonths = (int) (graceYrs * 12);

        // A dash is shown when there is no total; formatCurrency also gives a dash when the loan
        // covers the whole price, because the down payment is then 0.
        mResultDownPayment.setText(totalWan > 0 ? formatCurrency(downTwd) : "—");

        if (graceMonths > 0) {
            // Hide the single "monthly" row, show grace + after-grace rows.
            mRowMonthly.setVisibility(GONE);
            mRowGraceMonthly.setVisibility(VISIBLE);
            mRowAfterGraceMonthly.setVisibility(VISIBLE);

            // During grace only interest is paid: 8,000,000 × 0.025 / 12 ≈ $16,667 a month.
            double gracePay = (loanTwd > 0 && monthlyRate >= 0) ? loanTwd * monthlyRate : 0;
            mResultGraceMonthly.setText(formatCurrency(gracePay));

            // The full principal is amortized over the months left after grace; if grace is at
            // least the loan term, this is ≤ 0 and the row shows a dash.
            int repayMonths = totalMonths - graceMonths;
            double afterPay = calcAmortization(loanTwd, monthlyRate, repayMonths);
            mResultAfterGraceMonthly.setText(formatCurrency(afterPay));
        } else {
            mRowMonthly.setVisibility(VISIBLE);
            mRowGraceMonthly.setVisibility(GONE);
            mRowAfterGraceMonthly.setVisibility(GONE);

            // For example, 8,000,000 at 2.5% over 360 months gives about $31,609.
            double monthly = calcAmortization(loanTwd, monthlyRate, totalMonths);
            mResultMonthly.setText(formatCurrency(monthly));
        }
    }

    /** Standard amortized-loan monthly payment. Returns 0 on invalid inputs. */
    private static double calcAmortization(double principal, double monthlyRate, int months) {
        // A non-positive principal or term gives 0, which formatCurrency shows as a dash.
        if (principal <= 0 || months <= 0) return 0;
        // At a zero rate the formula below would divide by zero, so the principal is split evenly:
        // 8,000,000 / 360 ≈ 22,222.
        if (monthlyRate == 0) return principal / months;
        double factor = Math.pow(1 + monthlyRate, months);
        // This is P·r·(1+r)^n / ((1+r)^n − 1); at r ≈ 0.0020833 and n = 360, the factor is about
        // 2.115.
        return principal * monthlyRate * factor / (factor - 1);
    }

    /**
     * Null, blank or unparsable text becomes 0, so callers never handle exceptions; surrounding
     * spaces are trimmed first.
     */
    private static double parse(String s) {
        if (s == null) return 0;
        try { return Double.parseDouble(s.trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    /** Returns a cleaned-up decimal without trailing ".00" when whole. */
    private static String formatNumber(double n) {
        // A non-positive or non-finite value gives an empty string, so a zero total or ratio
        // clears the derived field.
        if (!Double.isFinite(n) || n <= 0) return "";
        // Rounding to cents: 333.333 becomes 333.33, and 1000 × 80 / 100 stays 800 and prints as
        // "800".
        double rounded = Math.round(n * 100.0) / 100.0;
        if (rounded == Math.floor(rounded)) {
            return String.format(Locale.US, "%.0f", rounded);
        }
        // Values that are not whole drop trailing zeros: 33.30 prints as "33.3".
        String s = String.format(Locale.US, "%.2f", rounded);
        if (s.contains(".")) {
            s = s.replaceAll("0+$", "");
            s = s.replaceAll("\\.$", "");
        }
        return s;
    }

    /**
     * Rounds to the nearest whole dollar with US grouping, e.g. 31609.6 becomes "$31,610"; zero,
     * negative or non-finite values show a dash.
     */
    private static String formatCurrency(double twd) {
        if (!Double.isFinite(twd) || twd <= 0) return "—";
        return "$" + NumberFormat.getIntegerInstance(Locale.US).format(Math.round(twd));
    }

    /** Trivial TextWatcher adapter so callers only need afterTextChanged. */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }
}
