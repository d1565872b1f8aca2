package bme.service.currency;

import bme.database.sqlobjects.ExchangeRatesSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Ридер курсов из XML: узлы курсов - элементы с именем getNodesTagName(), потомки читают из них
 * дочерние элементы и атрибуты. Кодировка берётся из объявления документа.
 */
public abstract class BaseXMLRatesReader extends BaseRatesReader {

    public BaseXMLRatesReader(ExchangeRatesSource exchangeRatesSource)
    {
        super(exchangeRatesSource);
    }

    /**
     * Имя элемента, описывающего курс одной валюты
     */
    protected abstract String getNodesTagName();

    @Override
    protected Object readRatesURL(URL url) throws SAXException, IOException, JSONException
    {
        return readRatesInputStream(url.openStream());
    }

    @Override
    protected Object readRatesInputStream(InputStream resourceStream) throws IOException, JSONException, SAXException
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(resourceStream);
        }
        catch (ParserConfigurationException e)
        {
            throw new SAXException(e);
        }
        finally
        {
            resourceStream.close();
        }
    }

    @Override
    protected Object getDocumentsRoot(Object ratesBox)
    {
        return ((Document) ratesBox).getElementsByTagName(getNodesTagName());
    }

    @Override
    protected int getNodesLength(Object ratesRoot)
    {
        return ((NodeList) ratesRoot).getLength();
    }

    @Override
    protected Object getNodesItem(Object ratesRoot, int i) throws JSONException
    {
        return ((NodeList) ratesRoot).item(i);
    }

    /**
     * Текст первого дочернего элемента с таким именем, или null, если его нет
     */
    protected String getChildText(Object dataNode, String tagName)
    {
        for (Node child = ((Node) dataNode).getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName()))
                return child.getTextContent().trim();
        }
        return null;
    }

    /**
     * Значение атрибута, или "" если его нет
     */
    protected String getAttributeText(Object dataNode, String name)
    {
        return ((Element) dataNode).getAttribute(name).trim();
    }
}
