/*
 * Stand-in for the operator's billing service, which cannot be had here. It charges nothing and
 * always answers unpaid; only a test's own call may set paid.
 */
package billing;

public final class Billing
{
	/** Set by tests alone. */
	public static boolean paid;

	/** Asks to charge the content code; true only when it was paid. */
	public static boolean charge(String code)
	{
		return paid;
	}
}
