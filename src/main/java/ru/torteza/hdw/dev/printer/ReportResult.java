/*
 * Immutable outcome of a report operation: an integer result, an error flag and a message. All
 * three are set once in the constructor and exposed through getters and toString.
 */
package ru.torteza.hdw.dev.printer;

public class ReportResult
{
	private final int result;
	private final boolean error;
	private final String message;

	public ReportResult(int result, boolean error, String message)
	{
		this.result = result;
		this.error = error;
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}

	public int getResult()
	{
		return result;
	}

	public boolean isError()
	{
		return this.error;
	}

	@Override
	public String toString()
	{
		return "ReportResult[result=" + result + ",is-error=" + error + ",message="
				+ message + "]";
	}
}
