package quararix.freequery.export;

/**
 * The progress of the export a session runs, polled by the client: a fraction from 0 to 1, the
 * current step's message, and whether the user stopped it.
 */
public class ExportStatus {
	private double progress;
	private String message;
	private boolean interrupted;

	public double getProgress() {
		return progress;
	}

	public void setProgress(double progress) {
		this.progress = progress;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isInterrupted() {
		return interrupted;
	}

	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}
}
