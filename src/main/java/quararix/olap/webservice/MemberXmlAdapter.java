package quararix.olap.webservice;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import quararix.olap.query.BlankLevel;
import quararix.olap.query.BlankMember;
import quararix.olap.query.IMember;

/**
 * How a member of a report cell travels over SOAP (JAXB cannot map the IMember interface): its
 * caption and unique name.
 */
public class MemberXmlAdapter extends XmlAdapter<MemberXmlAdapter.MemberData, IMember> {

	/**
	 * Public fields map directly to XML, so their names are the wire element names.
	 */
	public static class MemberData {
		public String caption;
		public String uniqueName;
	}

	@Override
	public MemberData marshal(IMember member) {
		// null maps to null in both directions.
		if (member == null) {
			return null;
		}
		MemberData data = new MemberData();
		data.caption = member.getCaption();
		data.uniqueName = member.getUniqueName();
		return data;
	}

	@Override
	public IMember unmarshal(MemberData data) {
		if (data == null) {
			return null;
		}
		// The rebuilt member has a blank level. Its parent, level details and child count do not
		// survive the trip.
		IMember member = new BlankMember(new BlankLevel(null));
		member.setCaption(data.caption);
		member.setUniqueName(data.uniqueName);
		return member;
	}
}
