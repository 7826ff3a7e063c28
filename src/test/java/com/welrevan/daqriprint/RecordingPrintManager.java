/*
 * Replaces PrintManager.print in tests that list this class in their @Config shadows. Each job's
 * name and attributes are added to two static lists at the same index. The lists outlive a test,
 * so tests clear them in setup.
 */
package com.welrevan.daqriprint;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric's print service does nothing: this shadow keeps each print job asked for. */
@Implements(PrintManager.class)
public class RecordingPrintManager {
	public static final List<String> names = new ArrayList<String>();
	public static final List<PrintAttributes> attributes = new ArrayList<PrintAttributes>();

	@Implementation
	protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
		names.add(printJobName);
		attributes.add(printAttributes);
		return null;
	}
}
