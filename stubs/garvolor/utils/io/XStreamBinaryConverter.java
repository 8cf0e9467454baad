// Stand-in for JTwitter's utility garvolor.utils.io.XStreamBinaryConverter (renamed package),
// which no registry serves; written from the callers in src/main/java/garvolor/jtwitter.
// Hands on to the served XStream: objects go through XStream's binary format and Base64.
package garvolor.utils.io;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.binary.BinaryStreamDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

public class XStreamBinaryConverter {

	private final XStream xstream = new XStream(new BinaryStreamDriver());

	public XStreamBinaryConverter() {
		// XStream reads back only allowed types: the library's own (besides its default safe set).
		xstream.allowTypesByWildcard(new String[] {"garvolor.**"});
	}

	public String toString(Object object) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		xstream.toXML(object, out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	public Object fromString(String string) {
		return xstream.fromXML(new ByteArrayInputStream(Base64.getDecoder().decode(string)));
	}
}
