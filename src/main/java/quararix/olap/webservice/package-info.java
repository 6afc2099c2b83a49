/**
 * The analysis report web service. Its data travels by field (the cells' getters and setters do
 * not pair up as properties), a member as its caption and unique name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlJavaTypeAdapter(value = MemberXmlAdapter.class, type = IMember.class)
package quararix.olap.webservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import quararix.olap.query.IMember;
