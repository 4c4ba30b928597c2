/*
 * Compound view that shows a selected country's dialling code as "+digits" and lets the user pick
 * another country from a dialog. The constructor parses the ccp_countries string array into three
 * parallel arrays (ISO code, name, dial code) that share one index, then picks a default from the
 * device's country. The dialog and the getters read those arrays through selectedIndex or
 * defaultIndex.
 */
package com.elrevik.chatapp.countrycodepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevik.chatapp.R;

import java.util.Locale;

public class CountryCodePicker extends RelativeLayout {
    private String[] isoCodes;
    private String[] names;
    private String[] dialCodes;
    private int defaultIndex;
    private int selectedIndex;
    private TextView textCode;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.country_code_picker, this, true);
        textCode = (TextView) findViewById(R.id.ccp_text_code);

        // Each entry must have the form "iso|name|code". The pipe is escaped because split takes a
        // regex, and an entry with fewer than three parts would throw.
        String[] countries = getResources().getStringArray(R.array.ccp_countries);
        isoCodes = new String[countries.length];
        names = new String[countries.length];
        dialCodes = new String[countries.length];
        for (int i = 0; i < countries.length; i++) {
            String[] parts = countries[i].split("\\|");
            isoCodes[i] = parts[0];
            names[i] = parts[1];
            dialCodes[i] = parts[2];
        }
        // The default is fixed here; later choices in the dialog change only selectedIndex.
        defaultIndex = findIndex(getDeviceCountryIso(context));
        selectedIndex = defaultIndex;
        showSelected();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryDialog();
            }
        });
    }

    // SIM country, else network country, else the locale's country.
    private String getDeviceCountryIso(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = null;
        if (tm != null) {
            iso = tm.getSimCountryIso();
            if (iso == null || iso.isEmpty()) iso = tm.getNetworkCountryIso();
        }
        if (iso == null || iso.isEmpty()) iso = Locale.getDefault().getCountry();
        return iso;
    }

    /**
     * The match ignores case, so "us" matches "US". An unknown or empty code falls back to index
     * 0, the array's first entry.
     */
    private int findIndex(String iso) {
        for (int i = 0; i < isoCodes.length; i++) {
            if (isoCodes[i].equalsIgnoreCase(iso)) return i;
        }
        return 0;
    }

    private void showSelected() {
        textCode.setText("+" + dialCodes[selectedIndex]);
    }

    private void showCountryDialog() {
        // Items are built in array order, so the dialog's which index is also an index into the
        // three parallel arrays.
        String[] items = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            items[i] = names[i] + " (+" + dialCodes[i] + ")";
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.ccp_select_country)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedIndex = which;
                        showSelected();
                    }
                })
                .show();
    }

    /**
     * Returns the name of the device-derived default, not the current selection.
     */
    public String getDefaultCountryName() {
        return names[defaultIndex];
    }

    // Dialling code digits, without "+".
    public String getSelectedCountryCode() {
        return dialCodes[selectedIndex];
    }
}
