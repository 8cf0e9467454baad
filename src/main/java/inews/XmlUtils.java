/*
 * Provides static helpers over the W3C DOM for reading and building XML. Most lookups look only at
 * direct child elements, while the Recursive variants and findElementRecursive search all
 * descendants. getElement resolves a dotted path: RightValue splits it into a linked chain of
 * Identifier steps, and each step picks a child by name, by index or by attribute value.
 * getString, getElements, getOpaqueColor and getBool build on getElement. The remaining helpers
 * read typed attributes with defaults, append elements, text or CDATA, convert boolean arrays to
 * text and back, and create or parse documents.
 */
package inews;

import android.graphics.Color;

import cz.galrirex.inewshd.Tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlUtils {
    /**
     * Throws NullPointerException when no direct child has that name; getSubNodeValueOpt returns
     * null instead.
     */
    public static String getSubNodeValue(Element el, String name) {
        return getSingleChildElement(el, name).getTextContent();
    }

    public static String getSubNodeValueOpt(Element el, String name) {
        Element child = getSingleChildElement(el, name);
        if (child != null)
            return child.getTextContent();
        else
            return null;
    }

    /**
     * Throws NumberFormatException when the text is not an integer, including text padded with
     * whitespace.
     */
    public static int getSubNodeValueInt(Element el, String name) {
        return Integer.parseInt(getSingleChildElement(el, name).getTextContent());
    }

    /**
     * Stores attribName in an attribute called "name"; a null attribName adds no attribute.
     */
    public static Element addElement(Element parent, String name,
            String attribName) {
        Element el = parent.getOwnerDocument().createElement(name);
        if (attribName != null)
            el.setAttribute("name", attribName);
        parent.appendChild(el);
        return el;
    }


    /**
     * recursive
     */
    public static List<Element> getElementByTagNameRecursive(Element el,
            String tag) {
        // getElementsByTagName searches every descendant in document order, unlike
        // getElementByTagName, which looks only at direct children.
        List<Element> elements = new ArrayList<Element>();
        NodeList nodes = el.getElementsByTagName(tag);
        for (int n = 0; n < nodes.getLength(); n++)
            elements.add((Element) nodes.item(n));
        return elements;
    }

    /**
     * recursive
     */
    public static List<Element> getElementByTagNameRecursive(Element el,
            Object tag) {
        // Same as the String overload; tag.toString() supplies the name, so an enum constant can
        // be passed as the tag.
        List<Element> elements = new ArrayList<Element>();
        NodeList nodes = el.getElementsByTagName(tag.toString());
        for (int n = 0; n < nodes.getLength(); n++)
            elements.add((Element) nodes.item(n));
        return elements;
    }

    public static List<Element> getElementByTagName(Element el, Object tag) {
        return getElementByTagName(el, tag.toString());
    }

    /**
     * Keeps only Element children, so text, comment and CDATA nodes are skipped; a null tag
     * matches every child element.
     */
    public static List<Element> getElementByTagName(Element el, String tag) {
        List<Element> nodes = new ArrayList<Element>();
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
            if (nl.item(i) instanceof Element) {
                Element node = (Element) nl.item(i);
                if (tag == null || node.getNodeName().equals(tag))
                    nodes.add(node);
            }
        return nodes;
    }

    public static List<Element> getChildElements(Element el) {
        return getElementByTagName(el, null);
    }

    /**
     * Attributes are added first, and only when ATTRIBUTE_NODE is listed, followed by the direct
     * child nodes whose type is in nodetypes, in document order.
     */
    public static List<Node> getChildNodesByType(Element el,
            List<Short> nodetypes) {
        List<Node> nodes = new ArrayList<Node>();

        if (nodetypes.contains(Node.ATTRIBUTE_NODE)) {
            NamedNodeMap attributes = el.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++)
                nodes.add(attributes.item(i));
        }
        {
            NodeList nl = el.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node node = nl.item(i);
                if (nodetypes.contains(node.getNodeType()))
                    nodes.add(node);
            }
        }
        return nodes;
    }

    public static List<Node> getChildNodesByType(Element el, short nodetype) {
        List<Node> nodes = new ArrayList<Node>();

        // Attributes are not child nodes in the DOM, so asking for ATTRIBUTE_NODE reads the
        // attribute map and returns no children.
        if (Node.ATTRIBUTE_NODE == nodetype) {
            NamedNodeMap attributes = el.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++)
                nodes.add(attributes.item(i));
        } else {
            NodeList nl = el.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node node = nl.item(i);
                if (node.getNodeType() == nodetype)
                    nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Returns the first child that is an element, skipping leading whitespace text; null when
     * there is none.
     */
    public static Element getFirstChildElement(Element el) {
        NodeList nl = el.getChildNodes();
        if (nl.getLength() == 0)
            return null;

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Returns the first direct child element with the given name even if there are several; null
     * when none matches.
     */
    public static Element getSingleChildElement(Element el, String name) {
        if (name == null)
            throw new IllegalArgumentException("name must be specified");
        NodeList nl = el.getChildNodes();
        if (nl.getLength() == 0)
            return null;

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element) {
                Element child = (Element) n;
                if (child.getNodeName().equals(name))
                    return child;
            }
        }
        return null;
    }

    public static Element getSingleChildElement(Element el, Object name) {
        return getSingleChildElement(el, name.toString());
    }

    /**
     * Unlike getSingleChildElement, searches all descendants and returns the first match in
     * document order.
     */
    public static Element getSingleChildElementRecursive(Element el, Object tag) {
        NodeList nodes = el.getElementsByTagName(tag.toString());
        if (nodes.getLength() == 0)
            return null;
        return (Element) nodes.item(0);
    }

    public static String getTextContent(Element element) {
        return element.getTextContent();
    }



    /**
     * Searches depth-first with an explicit stack, starting with el itself; children are pushed in
     * document order, so later siblings are visited before earlier ones and the hit is not
     * necessarily the first match in document order.
     */
    public static Element findElementRecursive(Element el, String nodeName,
            String attrName, String attrValue) {
        Stack<Element> stack = new Stack<Element>();

        stack.add(el);
        while (stack.size() > 0) {
            Element act = stack.pop();
            // The attribute test applies only when both attrName and attrValue are given;
            // otherwise the name alone decides.
            if (attrName != null && attrValue != null) {
                if (!act.getNodeName().equals(nodeName)
                        || !act.hasAttribute(attrName)
                        || !attrValue.equals(act.getAttribute(attrName))) {
                } else
                    return act;
            } else if (act.getNodeName().equals(nodeName))
                return act;

            NodeList nl = act.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node node = nl.item(i);

                if (node instanceof Element) {
                    stack.push((Element) node);
                }
            }
        }
        return null;
    }

    /**
     * Same stack traversal as the four-argument form, matching on the node name only.
     */
    public static Element findElementRecursive(Element el, String nodeName) {
        Stack<Element> stack = new Stack<Element>();

        stack.add(el);
        while (stack.size() > 0) {
            Element act = stack.pop();
            if (act.getNodeName().equals(nodeName))
                return act;

            NodeList nl = act.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node node = nl.item(i);

                if (node instanceof Element) {
                    stack.push((Element) node);
                }
            }
        }
        return null;
    }

    public static Element addElement(Element parent, String name) {
        Element el = parent.getOwnerDocument().createElement(name);
        parent.appendChild(el);
        return el;
    }

    public static void setAttribute(Element elem, String name, int i) {
        elem.setAttribute(name, Integer.toString(i));
    }

    public static void setAttribute(Element elem, String name, float i) {
        elem.setAttribute(name, Float.toString(i));
    }

    public static void setAttribute(Element elem, String name, boolean b) {
        elem.setAttribute(name, Boolean.toString(b));
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute, so this throws
     * NumberFormatException when the attribute is absent.
     */
    public static int getAttributeInt(Element e, String attributeName) {
        return Integer.parseInt(e.getAttribute(attributeName));
    }

    public static int getAttributeInt(Element e, String attributeName, int def) {
        String v = e.getAttribute(attributeName);
        // Covers the empty string that DOM getAttribute returns for an absent attribute, so both
        // absent and empty values give def.
        if (v == null || v.length() == 0)
            return def;
        return Integer.parseInt(v);
    }

    /**
     * An absent attribute gives 0 rather than an exception.
     */
    public static int getAttributeInt(Element e, Object attributeName) {
        String name = attributeName.toString();
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : 0;
    }

    /**
     * Hex parsing is delegated to Tools; an absent attribute gives 0.
     */
    public static int getAttributeIntHex(Element e, Object attributeName) {
        final String name = attributeName.toString();
        if (e.hasAttribute(name))
            return Tools.parseHex(e.getAttribute(name));
        return 0;
    }

    /**
     * An absent attribute gives Color.BLACK.
     */
    public static int getAttributeOpaqueHexColor(Element e, Object attributeName) {
        final String name = attributeName.toString();
        if (e.hasAttribute(name))
            return Tools.parseOpaqueHexColor(e.getAttribute(name));
        return Color.BLACK;
    }

    /**
     * Returns null both for a null node and for an absent attribute, so callers cannot tell the
     * two apart.
     */
    public static String getAttribute(Element node, Object attribute) {
        if (node == null)
            return null;
        String name = attribute.toString();
        return node.hasAttribute(name) ? node.getAttribute(name) : null;
    }

    /**
     * Returns 0 for a null node or an absent attribute; a present but non-numeric value throws
     * NumberFormatException.
     */
    public static float getAttributeFloat(Element node, Object attribute) {
        if (node == null)
            return 0;
        String name = attribute.toString();
        return node.hasAttribute(name) ? Float.parseFloat(node.getAttribute(name)) : 0;
    }

    public static float getAttributeFloat(Element node, Object attribute, float def) {
        if (node == null)
            return def;
        String name = attribute.toString();
        return node.hasAttribute(name) ? Float.parseFloat(node.getAttribute(name)) : def;
    }

    /**
     * Byte.parseByte accepts only -128 to 127, so a value such as "200" throws
     * NumberFormatException.
     */
    public static byte getAttributeByte(Element node, Object attribute) {
        if (node == null)
            return 0;
        String name = attribute.toString();
        return node.hasAttribute(name) ? Byte.parseByte(node.getAttribute(name)) : 0;
    }

    /**
     * Returns def when the node is null or the attribute is absent.
     */
    public static boolean getAttributeBool(Element node, Object attribute, boolean def) {
        if (node == null)
            return def;
        String name = attribute.toString();
        return node.hasAttribute(name) ? Tools.parseBool(node.getAttribute(name)) : def;
    }

    /**
     * Absent attributes and null nodes read as false.
     */
    public static boolean getAttributeBool(Element node, Object attribute) {
        return getAttributeBool(node, attribute, false);
    }

    public static void setAttribute(Element elem, String name, String value) {
        elem.setAttribute(name, value);
    }

    /**
     * Writes the length first and then each value, so {true, false} becomes "2,true,false".
     */
    public static String asString(boolean[] b) {
        StringBuffer buff = new StringBuffer();
        buff.append(b.length);
        for (boolean h : b)
            buff.append("," + h);
        return buff.toString();
    }

    /**
     * Reverses asString: "2,true,false" gives {true, false}.
     */
    public static boolean[] fromStringBooleanArray(String booleans) {
        StringTokenizer tok = new StringTokenizer(booleans, ",");
        // The leading count sizes the array; if fewer values follow, nextToken throws
        // NoSuchElementException.
        int count = Integer.parseInt(tok.nextToken());
        boolean[] b = new boolean[count];
        for (int i = 0; i < count; i++)
            b[i] = Boolean.parseBoolean(tok.nextToken());
        return b;
    }

    public static String getAttribute(Element e, String attribute) {
        return e.getAttribute(attribute);
    }

    /**
     * Unlike the two-argument getAttribute, tells an absent attribute apart from an empty one.
     */
    public static String getAttributeOpt(Element e, String attribute, String defaultValue) {
        return e.hasAttribute(attribute) ? e.getAttribute(attribute) : defaultValue;
    }

    /**
     * Appends to the document itself, so this can only add the root element; a document that
     * already has one rejects a second.
     */
    public static Element addElement(Document doc, String name) {
        Element el = doc.createElement(name);
        doc.appendChild(el);
        return el;
    }

    public static Element addTextNode(Element parent, String tagName, String text) {
        Element el = XmlUtils.addElement(parent, tagName);
        el.setTextContent(text);
        return el;
    }

    /**
     * The id attribute and the text are both set on the new child; nothing is returned.
     */
    public static void addElementWithIdAndContent(Element parent, String tagName,
            String id, String cont) {
        Element el = XmlUtils.addElement(parent, tagName);
        el.setAttribute("id", id);
        el.setTextContent(cont);
    }

    /**
     * The text goes into a CDATA section, so characters such as '<' and '&' are written unescaped.
     */
    public static void addElementWithCDATAContent(Element parent, String tagName,
            String cont) {
        Element el = XmlUtils.addElement(parent, tagName);
        CDATASection sec = el.getOwnerDocument().createCDATASection(cont);
        el.appendChild(sec);
    }

    /**
     * Casts every node, so the list must hold only elements or a ClassCastException is thrown.
     */
    public static List<Element> Nodelist2list(NodeList nl) {
        List<Element> l = new ArrayList<Element>();
        for (int i = 0; i < nl.getLength(); i++)
            l.add((Element) nl.item(i));
        return l;
    }

    public static Document newDoc() throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.newDocument();
    }

    // external entities are not resolved; parsers lacking these features are used as they are
    private static DocumentBuilderFactory newParsingFactory() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
        }
        return dbf;
    }

    /**
     * Both parse overloads use newParsingFactory, while newDoc uses a factory with default
     * settings.
     */
    public static Document parseXml(File xmlFile) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbf = newParsingFactory();
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.parse(xmlFile);
    }
    public static Document parseXml(InputStream in) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbf = newParsingFactory();
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.parse(in);
    }

    /**
     * Steps through direct children one name at a time, for example ("a", "b") gives root/a/b.
     */
    public static Element getElementForPath(Element xml, Object... path) {
        Element current = xml;
        int index = 0;
        try {
            do {
                // A missing step makes current null, and the next step then throws; that
                // exception, and the one from an empty path, are caught below and turned into
                // null.
                current = getSingleChildElement(current, path[index]);
                index++;
            } while (index != path.length);
            return current;
        } catch (Exception err) {
            return null;
        }

    }

    /**
     * Non-mandatory, so a failed lookup gives null instead of throwing.
     */
    public static Element getElement(Element root, String path) {
        return getElement(root, path, false);
    }

    /**
     * Throws when the value is missing, rather than falling back to black as
     * getAttributeOpaqueHexColor does.
     */
    public static int getOpaqueColor(Element root, String path) {
        String v = getString(root, path);
        if (v == null)
            throw new RuntimeException(path + " = null");
        return Tools.parseOpaqueHexColor(v);
    }

    public static boolean getBool(Element root, String path) {

        return Tools.parseBool(getString(root, path));
    }

    /**
     * The part after the last dot names the value and the part before it is an element path; for
     * "items.item[1].title" the element is items/item[1] and "title" is looked up on it.
     */
    public static String getString(Element root, String path,
            String whenNotFound) {
        int dot = path.lastIndexOf('.');
        if (dot != -1) {
            String elementpath = path.substring(0, dot);
            path = path.substring(dot + 1);
            root = getElement(root, elementpath);
        }
        if (root != null) {
            // A final segment of "#" returns the text content of the resolved element itself.
            if ("#".equals(path)) {
                return root.getTextContent();
            }
            // An attribute takes precedence over a child element with the same name.
            if (root.hasAttribute(path))
                return root.getAttribute(path);
            else {
                Element subnode = getSingleChildElement(root, path);
                if (subnode != null)
                    return subnode.getTextContent();
                else
                    return whenNotFound;
            }
        } else
            return whenNotFound;
    }

    public static String getString(Element root, String path) {

        return getString(root, path, null);
    }

    /**
     * The path must contain a dot; without one, substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    public static List<Element> getElements(Element root, String path) {

        String parentPath = path.substring(0, path.lastIndexOf('.'));
        String name = path.substring(path.lastIndexOf('.') + 1);
        Element parent = getElement(root, parentPath);
        if (parent == null)
            return new ArrayList<Element>();
        // A plain last segment returns all direct children with that name.
        if (name.indexOf('{') == -1)
            return getElementByTagName(parent, name);

        List<Element> separated = new ArrayList<Element>();
        // "item{type=x}" splits into the tokens "item", "type" and "x"; "item{+sub}" splits into
        // "item" and "+sub".
        StringTokenizer st = new StringTokenizer(name, "{=}");
        List<Element> hits = getElementByTagName(parent, st.nextToken());
        String attrname = st.nextToken();
        // The "+name" form keeps each matching child that has at least one direct child element
        // called name.
        if (attrname.startsWith("+")) {
            name = attrname.substring(1);

            for (Element el : hits) {
                NodeList list = el.getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                    Node n = list.item(i);
                    if (n instanceof Element) {
                        Element test = (Element) n;
                        String testname = test.getNodeName();
                        if (name.equals(testname)) {
                            separated.add(el);
                            break;
                        }
                    }
                }
            }
        } else {
            // Keeps only the children whose attrname attribute equals attrvalue exactly.
            String attrvalue = st.nextToken();
            for (Element el : hits) {
                if (!el.hasAttribute(attrname))
                    continue;
                if (attrvalue.equals(el.getAttribute(attrname)))
                    separated.add(el);
            }
        }

        return separated;
    }

    /**
     * Follows a dotted path from root; "name[n]" picks the n-th child,
     * "name[attr=value]" or "name{attr=value}" picks a child by attribute.
     * @param root - start node, must not be null for a non-empty path
     * @param path
     * @param mandatory - when true, a failed lookup throws instead of
     *        returning null
     * @return
     */
    public static Element getElement(Element root, String path,
            boolean mandatory) {

        if (path == null || path.length() == 0) {
            if (mandatory)
                return null;
            else
                return root;
        }
        if (".".equals(path))
            return root;

        // Parses the whole path before anything is looked up, so a malformed index such as
        // "item[x]" throws NumberFormatException even when mandatory is false.
        RightValue rightValue = new RightValue(path);

        Element actEl = root;
        Identifier id = rightValue.rightSide;
        // Only a non-empty path other than "." reaches this check, so a null root with an empty
        // path is returned unchanged.
        if (actEl == null)
            throw new IllegalArgumentException("input element is null");
        // Each Identifier narrows actEl by one level of direct children; for "items.item[1]" it
        // moves to the "items" child and then to its second "item" child.
        while (id != null) {
            if (id.array) {
                List<Element> childlist = getElementByTagName(actEl,
                        id.name);
                // Indexes are zero-based over the direct children with that name only.
                if (id.arrayIndex >= childlist.size()) {
                    if (mandatory)
                        throw new RuntimeException("index out of range: "
                                + id.arrayIndex + " in "
                                + rightValue.wholeRightSide);
                    else
                        return null;
                }
                actEl = childlist.get(id.arrayIndex);
            } else {
                // The attribute form takes the first child with that name whose attribute equals
                // attrValue.
                if (id.attrName != null) {
                    Element match = null;
                    List<Element> childlist = getElementByTagName(actEl,
                            id.name);
                    for (Element p : childlist)
                        if (p.hasAttribute(id.attrName)
                                && id.attrValue.equals(p
                                        .getAttribute(id.attrName))) {
                            match = p;
                            break;
                        }
                    if (match == null)
                        if (mandatory)
                            throw new RuntimeException("value not found for '"
                                    + id.attrName + "~" + id.attrValue
                                    + "' in " + rightValue.wholeRightSide);
                        else
                            return null;

                    actEl = match;
                } else {
                    // A plain name takes the first direct child with that name.
                    actEl = getSingleChildElement(actEl, id.name);
                    if (actEl == null) {
                        if (mandatory)
                            throw new RuntimeException("value not found: "
                                    + id.name + " in "
                                    + rightValue.wholeRightSide);
                        else
                            return null;
                    }
                }
            }
            id = id.next;
        }
        return actEl;
    }

    /**
     * Holds the parsed path as a linked list of Identifier steps, together with the original text
     * used in error messages.
     */
    static class RightValue {
        Identifier rightSide;
        String wholeRightSide;

        public RightValue(String path) {
            wholeRightSide = path;
            StringTokenizer tok = new StringTokenizer(path, ".");

            // One Identifier is created per dot-separated segment, each trimmed, and a new one is
            // linked only when another segment follows.
            Identifier act = rightSide = new Identifier();
            while (tok.hasMoreTokens()) {
                act.name = tok.nextToken().trim();
                act.detectArray();
                if (tok.hasMoreTokens()) {
                    act.next = new Identifier();
                    act = act.next;
                }
            }
            if (rightSide.next != null)
                rightSide.next.detectArray();
        }
    }

    /**
     * One segment of a dotted path, linked to the next through next; it holds either an index
     * (array is true) or an attribute selector, or just a name.
     */
    static class Identifier {
        String name;
        Identifier next;
        boolean array;
        int arrayIndex;

        String attrValue, attrName;

        /**
         * "b[2]" sets name b and arrayIndex 2. "b[id=x]", "b[id~x]" and "b{id=x}" each set attrName
         * id and attrValue x. A value containing '=', '~', ']' or '}' is cut at that character, and
         * a selector without a value throws NoSuchElementException.
         */
        public void detectArray() {
            // POZN. rozpoznat array operator jen pokud se nachazi za 'name'
            // (vyuziti pocitam pouze v dotted-path
            String id = name;

            // The "[~=]" delimiters split "item[2]" into "item" and "2", and "item[id=x]" into
            // "item", "id" and "x".
            if (id.indexOf("[") != -1) {
                StringTokenizer tok = new StringTokenizer(name, "[~=]");

                // Without '~' or '=', the bracket holds a zero-based index.
                if (name.indexOf('~') == -1 && name.indexOf('=') == -1) {
                    name = tok.nextToken();

                    arrayIndex = Integer.parseInt(tok.nextToken());
                    array = true;
                } else {
                    name = tok.nextToken();
                    attrName = tok.nextToken();
                    attrValue = tok.nextToken();
                }
            } else if (id.indexOf("{") != -1) {
                if (array)
                    throw new RuntimeException("syntax error: "+id);
                // Braces accept the same selectors as brackets but never an index.
                StringTokenizer st = new StringTokenizer(name, "{~=}");
                name = st.nextToken();
                attrName = st.nextToken();
                attrValue = st.nextToken();
            }
        }
    }
}
