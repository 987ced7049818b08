/*
 * Writes small vector PDFs for the print tests, with any number of identical pages, so that a
 * job's page count can be checked in the printer output.
 */
package com.renrolio.printerservice;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;
import java.io.IOException;

/** Small PDFs for the print jobs: each page a white 200 x 100 pt page with a black bar. */
public final class TestPdf {

    private TestPdf() {
    }

    public static File write(File file, int pages) throws IOException {
        // Creates any missing parent folders, such as the app's external files folder, before the
        // file is saved.
        file.getParentFile().mkdirs();
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(new PDRectangle(200, 100));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // The bar spans x 20–180 and y 40–60 points and is filled in the default
                    // black.
                    content.addRect(20, 40, 160, 20);
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }
}
