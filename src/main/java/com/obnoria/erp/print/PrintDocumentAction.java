/*
 * Prints a document to a Bluetooth printer while a progress dialog is shown. The document is
 * rendered to text through ChunkTemplateRenderer on a background thread, then sent to the device
 * described by the stored PRINTER_SETTINGS. Failures are logged and shown as an alert if the
 * activity is still alive, and the dialog is always dismissed on the UI thread.
 */
package com.obnoria.erp.print;

import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.settings.PrinterSettings;
import com.obnoria.erp.widgets.MyProgressDialog;
import com.obnoria.print.print.PrintException;
import com.obnoria.print.print.PrintFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PrintDocumentAction {

    private static final Logger logger = LoggerFactory.getLogger(PrintDocumentAction.class);

    /**
     * Static and single-threaded, so print jobs from every instance run one at a time in the order
     * they were submitted.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final ChunkTemplateRenderer renderer = new ChunkTemplateRenderer();

    public void execute(final DocumentOutputRequest request) {
        // Created and shown on the calling thread, so execute must be called from the UI thread.
        final MyProgressDialog dialog = new MyProgressDialog(request.getActivity(), R.string.printing);
        dialog.show();

        EXECUTOR.execute(() -> {
            try {
                final String output = renderer.render(request.getActivity(), request.getForm(), request.getDocumentChunk());
                // The cast assumes the value stored under this key is PrinterSettings. If it is
                // not, the resulting exception lands in the generic catch below.
                final PrinterSettings printerSettings = (PrinterSettings) LiteErp.getSettings("PRINTER_SETTINGS");
                PrintFactory.createPrint(request.getActivity(), new PrintFactory.BluetoothConfiguration(
                                printerSettings.getDeviceAddress(),
                                printerSettings.isInsecureConnection(),
                                printerSettings.getCharset(),
                                printerSettings.getFinishDelay()
                        ))
                        .print(output);
            } catch (PrintException e) {
                // Alerts are posted to the UI thread and skipped when the activity is finishing or
                // destroyed, so no dialog is shown on a dead window.
                request.getActivity().runOnUiThread(() -> {
                    if (!request.getActivity().isFinishing() && !request.getActivity().isDestroyed()) {
                        AlertHelper.simpleAlert(request.getActivity(), R.string.failed_to_print, null, e.getLocalizedMessage()).show();
                    }
                });
                logger.error("Failed to print", e);
            } catch (Exception e) {
                request.getActivity().runOnUiThread(() -> {
                    if (!request.getActivity().isFinishing() && !request.getActivity().isDestroyed()) {
                        AlertHelper.simpleAlert(request.getActivity(), R.string.failed_to_print, null, e.getLocalizedMessage()).show();
                    }
                });
                logger.error("Failed to prepare print", e);
            } finally {
                // Runs for success and failure alike, so the progress dialog never stays open
                // after a job.
                request.getActivity().runOnUiThread(dialog::dismiss);
            }
        });
    }

}
