/*
 * Applies an XSLT stylesheet to an XML document, both given as bytes, and returns the transformed
 * output as bytes. A new TransformerFactory and Transformer are built on each call. Stylesheet and
 * transform errors are logged, and a failure before any output exists yields null.
 */
package de.zalrevex.inews.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XsltUtils
{

    private static  Transformer getTransformer(Source stylesource) {
    try {
        TransformerFactory tf = TransformerFactory.newInstance();
        return tf.newTransformer(stylesource);
    } catch (TransformerConfigurationException e1) {
        e1.printStackTrace();
        LogUtils.e("XSLT:warning : " + e1.getMessageAndLocation());
        LogUtils.e("XSLT:warning : " + e1.getLocationAsString());
        LogUtils.e("XSLT:warning : " + e1.getLocator().getColumnNumber() + ":"+ e1.getLocator().getLineNumber());
        LogUtils.e(e1);
    }
    // Null when the stylesheet fails to compile; process then fails on transformer.transform, and
    // its outer catch returns null.
    return null;

}

    public static byte[] process (byte[] xml, byte[] xslt) {

        try {
            Transformer transformer = getTransformer(new StreamSource(new ByteArrayInputStream(xslt)));

            StreamSource source = new StreamSource(new ByteArrayInputStream(xml));
            // 5000 is only the initial capacity; the buffer grows as the output needs.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(5000);
            StreamResult result = new StreamResult(baos);
            // A transform error is logged but does not abort: whatever output was written before
            // the error is still returned, possibly empty.
            try {
                transformer.transform( source, result);
            } catch (TransformerException e) {
                LogUtils.e("XSLT:warning : " + e.getMessageAndLocation());
                LogUtils.e("XSLT:warning : " + e.getLocationAsString());
                if (e.getLocator() != null)
                    LogUtils.e("XSLT:warning : " + e.getLocator().getColumnNumber() + ":"+ e.getLocator().getLineNumber());
                LogUtils.e(e);
            }
            // Closing a ByteArrayOutputStream has no effect, and toByteArray still returns the
            // buffered bytes afterwards.
            baos.close();

            return baos.toByteArray();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
