package HelpLine.pdf.documents;

import java.lang.reflect.Constructor;

/**
 * Selects a public constructor of a document class by its parameters. File is the constructor
 * that takes the path of the PDF file.
 */
public enum PdfDocumentConstructors {
    File(String.class);

    private final Class<?>[] parameterTypes;

    PdfDocumentConstructors(Class<?>... parameterTypes) {
        this.parameterTypes = parameterTypes;
    }

    public static Constructor<? extends PdfDocument> getFor(Class<? extends PdfDocument> documentType, PdfDocumentConstructors constructor) throws NoSuchMethodException {
        return documentType.getConstructor(constructor.parameterTypes);
    }

    /**
     * An exception thrown by the constructor itself, such as PdfException, arrives wrapped in an
     * InvocationTargetException.
     */
    public static PdfDocument getInstanceFor(Class<? extends PdfDocument> documentType, PdfDocumentConstructors constructor, Object... arguments) throws ReflectiveOperationException {
        return getFor(documentType, constructor).newInstance(arguments);
    }
}
