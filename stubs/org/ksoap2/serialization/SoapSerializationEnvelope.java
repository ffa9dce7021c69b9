// Stand-in for the ksoap2 library's SoapSerializationEnvelope: writes bodyOut as a SOAP 1.1 envelope, parses one into bodyIn.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The envelope with bodyOut (a SoapObject) as the body's element. */
	public String write() {
		// ksoap2 writes through an XmlSerializer and adds type attributes by default, while this
		// stub builds a string with untyped elements.
		StringBuilder buf = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		buf.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Header/><v:Body>");
		SoapObject body = (SoapObject) bodyOut;
		buf.append("<n0:").append(body.getName()).append(" xmlns:n0=\"")
				.append(escape(body.getNamespace())).append("\">");
		writeProperties(buf, body);
		buf.append("</n0:").append(body.getName()).append("></v:Body></v:Envelope>");
		return buf.toString();
	}

	private static void writeProperties(StringBuilder buf, SoapObject obj) {
		for (int i = 0; i < obj.getPropertyCount(); i++) {
			String name = obj.getPropertyName(i);
			Object value = obj.getProperty(i);
			buf.append('<').append(name).append('>');
			if (value instanceof SoapObject) {
				writeProperties(buf, (SoapObject) value);
			} else if (value != null) {
				buf.append(escape(value.toString()));
			}
			buf.append("</").append(name).append('>');
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Sets bodyIn from the body's first element; a SOAP fault is thrown as an IOException. */
	public void parse(InputStream in) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			doc = factory.newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new IOException("bad SOAP message: " + e);
		}
		Element body = firstChild(doc.getDocumentElement(), "Body");
		Element first = body == null ? null : firstChild(body, null);
		if (first == null) {
			throw new IOException("SOAP message without a body");
		}
		// A fault becomes a plain IOException that carries the faultstring, while ksoap2 stores a
		// SoapFault in bodyIn and getResponse throws it.
		if ("Fault".equals(first.getLocalName())) {
			Element reason = firstChild(first, "faultstring");
			throw new IOException(reason == null ? "SOAP fault" : reason.getTextContent());
		}
		bodyIn = read(first);
	}

	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	/** An element with child elements becomes a SoapObject, one with text a String, an empty one "anyType{}". */
	private static Object read(Element e) {
		if (firstChild(e, null) != null) {
			SoapObject obj = new SoapObject(e.getNamespaceURI(), e.getLocalName());
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					obj.addProperty(n.getLocalName(), read((Element) n));
				}
			}
			return obj;
		}
		String text = e.getTextContent();
		if (text.length() == 0) {
			return new SoapObject(e.getNamespaceURI(), "anyType");
		}
		// Text comes back as a String, where ksoap2 gives a SoapPrimitive.
		return text;
	}
}
