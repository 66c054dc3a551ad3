/*
 * Application subclass that stores itself as a static singleton when constructed and registers the
 * Radaee document type with PdfDocumentFactory under "Radaee". Static helpers initialize the
 * Radaee library for an activity and create a Radaee-backed renderer returned as the abstract
 * PdfRenderer.
 */
package HelpLine.pdf.infrastructure.generic;

import HelpLine.pdf.documents.PdfDocumentFactory;
import HelpLine.pdf.infrastructure.models.ScreenModel;
import HelpLine.pdf.radaee.documents.RadaeePdfDocument;
import HelpLine.pdf.radaee.generic.RadaeeLibrary;
import HelpLine.pdf.view.control.PdfRenderer;
import HelpLine.pdf.view.radaee.control.RadaeePdfRenderer;
import HelpLine.pdf.view.radaee.generic.PdfActionProxy;

import android.app.Activity;
import android.app.Application;

public class ApplicationBase extends Application {

    /**
     * Set in the constructor, so getInstance returns null until Android creates the application.
     */
    private static ApplicationBase instance;

    public static ApplicationBase getInstance() {
        return instance;
    }

    private static void setInstance(ApplicationBase instance) {
        ApplicationBase.instance = instance;
    }

    /**
     * Shared ScreenModel; its reads go through getInstance, so use it only once the application
     * exists.
     */
    public final static ScreenModel Screen = new ScreenModel();

    public ApplicationBase() {
        super();
        InitializeComponents();
    }

    public void InitializeComponents() {
        setInstance(this);
        PdfDocumentFactory.registerDocumentType(RadaeePdfDocument.class, "Radaee");
    }

    public static void prepareActivityDependencies(Activity activity) {
        RadaeeLibrary.init(activity);
    }

    public static PdfRenderer getPdfRenderer(PdfActionProxy proxy) {
        return new RadaeePdfRenderer(proxy);
    }

    public static String getFrameworkName() {
        return "Radaee";
    }
}
