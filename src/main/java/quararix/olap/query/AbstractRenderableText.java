package quararix.olap.query;

/**
 * Base of the grid texts: not clickable and in no group unless a subclass says otherwise.
 */
public abstract class AbstractRenderableText implements IRenderableText {

	@Override
	public boolean isClickable() {
		return false;
	}

	@Override
	public String getGroupName() {
		// The empty string, not null, stands for no group.
		return "";
	}
}
