package quararix.metadata.assist;

import java.util.List;

/**
 * What a resource refers to: ids of other resources, its text content, its path in the tree and
 * the references to resources that are no catalog nodes.
 */
public class RefResource {
	private final List<String> refIds;
	private final String content;
	private final String path;
	private final List<CategoryResource> extResources;

	/**
	 * The lists are stored as passed, not copied, so later changes by the caller show through the
	 * getters.
	 */
	public RefResource(List<String> refIds, String content, String path, List<CategoryResource> extResources) {
		this.refIds = refIds;
		this.content = content;
		this.path = path;
		this.extResources = extResources;
	}

	public List<String> getRefIds() {
		return refIds;
	}

	public String getContent() {
		return content;
	}

	public String getPath() {
		return path;
	}

	public List<CategoryResource> getExtResources() {
		return extResources;
	}
}
