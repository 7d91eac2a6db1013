/*
 * Pulls the text of a named child tag out of a DOM element; the OAuth response parsers use it to
 * read the token and token secret.
 */
package uk.co.braratra.android.library.oauth;

import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class SDIXMLHelper 
{
	/*
	 * Method to get the text value of a tag within an xml element
	 */
	public static String getTagValue(String sTag, Element eElement) 
	{
		StringBuffer sb = new StringBuffer();
		// Only the first descendant with that name is read; when there is none the result is "".
		Node node = eElement.getElementsByTagName(sTag).item(0);
		if (null != node)
		{
			NodeList nList = node.getChildNodes();
	        Node nItem;
	        for (int j = 0; j < nList.getLength(); j++) 
	        {
	        	nItem = nList.item(j);
	        	if(null != nItem)
	        	{
	        		// Text and CDATA children are joined in document order; child elements and
	        		// their text are skipped.
	        		if (nItem.getNodeType() == Node.TEXT_NODE || nItem.getNodeType() == Node.CDATA_SECTION_NODE) 
		        	{
		        		sb.append( ((Text) nItem).getData());
		            }
		            else if (nItem.getNodeType() == Node.ENTITY_REFERENCE_NODE)
		            {
		            	try
		            	{
		            		// The entity name after its first character is parsed as a decimal
		            		// code point: a node named "#65" yields 65 and appends "A".
		            		sb.append(new String(new int[] { Integer.parseInt(((EntityReference) nItem).getNodeName().substring(1))},0,1));
		            	}
		            	catch(NumberFormatException e)
		            	{
		            		// Not a character code: the entity's replacement text is used
		            		sb.append(nItem.getTextContent());
		            	}
		            }
	        	}
	        }
		}
        return sb.toString();
	}

}
