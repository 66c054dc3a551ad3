/*
 * Callback interface for PDF view events: clicked URLs, change counts, JavaScript, attachments,
 * sound samples, and 3D or movie paths.
 */
package HelpLine.pdf.view.radaee.generic;

public interface PdfActionProxy {
    public void urlClicked(String url);
    public void modifiedPdf(int nchanges);
    public void processJavaScript(String javaScript);
    public void openAttachment(String fileName);
    public void openSound(int sample[], String format);
    public void open3D(String videoPath);
    public void openMovie(String moviePath);
}
