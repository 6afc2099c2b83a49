package quararix.olap.meta;

import java.util.List;

import quararix.user.IRole;

/**
 * A hierarchy permission as the client edits it. COMMON: the role and the members it may see;
 * ADVANCED: root and filter MDX with the roles it does not apply to; MAPPING: which member value
 * (member, memberPropName) must match which value of the user (group, userPropName).
 */
public class PurviewFilterClientInfo {
	/**
	 * type decides which of the fields below apply: role and members for COMMON, roles with
	 * rootMdx and filterMdx for ADVANCED, and member, memberPropName, group and userPropName for
	 * MAPPING. Nothing here checks that the filled fields match type.
	 */
	private String type;

	private IRole role;

	private List<IRole> roles;

	/**
	 * Member is reused here, so each entry also carries a caption, a description and a child
	 * count.
	 */
	private List<Member> members;

	private String rootMdx;

	private String filterMdx;

	private String member;

	private String group;

	private String userPropName;

	private String memberPropName;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public IRole getRole() {
		return role;
	}

	public void setRole(IRole role) {
		this.role = role;
	}

	public List<IRole> getRoles() {
		return roles;
	}

	public void setRoles(List<IRole> roles) {
		this.roles = roles;
	}

	public List<Member> getMembers() {
		return members;
	}

	public void setMembers(List<Member> members) {
		this.members = members;
	}

	public String getRootMdx() {
		return rootMdx;
	}

	public void setRootMdx(String rootMdx) {
		this.rootMdx = rootMdx;
	}

	public String getFilterMdx() {
		return filterMdx;
	}

	public void setFilterMdx(String filterMdx) {
		this.filterMdx = filterMdx;
	}

	public String getMember() {
		return member;
	}

	public void setMember(String member) {
		this.member = member;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getUserPropName() {
		return userPropName;
	}

	public void setUserPropName(String userPropName) {
		this.userPropName = userPropName;
	}

	public String getMemberPropName() {
		return memberPropName;
	}

	public void setMemberPropName(String memberPropName) {
		this.memberPropName = memberPropName;
	}
}
