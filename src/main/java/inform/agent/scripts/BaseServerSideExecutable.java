package inform.agent.scripts;

import inform.agent.Core;
import inform.agent.db.AbstractConnectionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Base for Rhino scopes. The names in systemJSFunctions become script functions backed by the
 * public methods here.
 */
public abstract class BaseServerSideExecutable extends ScriptableObject 
{
	/**
	 * Each name must match a public method of this class. Rhino's defineFunctionProperties looks
	 * them up by name when the object is constructed.
	 */
	public static final String[] systemJSFunctions = {
		"toString"
		, "startTransaction"
		, "commitTransaction"
		, "rollbackTransaction"
		, "save"
		, "sleep"
		, "createDatasource"
		, "createScript"
		, "createSqlStatement"
		, "createCallableStatement" 
		, "roundTo"
		, "simpleRoundTo"
		, "Int"
		, "getTickCount"
		, "isNumberEquals"
		, "isNumberZero"
		, "createGuid"
	};

	private final Collection<ScriptableObject> dynamical = new ArrayList<ScriptableObject>();

	@Override
	public String getClassName() 
	{
		return "BaseServerSideExecutable";
	}

	public BaseServerSideExecutable()
	{
		defineFunctionProperties(systemJSFunctions, BaseServerSideExecutable.class, 0);

		// Isolation levels are exposed to scripts as read-only constants.
		ScriptableObject.putConstProperty(this, "TRANSACTION_READ_COMMITTED", AbstractConnectionManager.IsolationLevel.TRANSACTION_READ_COMMITTED.getValue());
		ScriptableObject.putConstProperty(this, "TRANSACTION_REPEATABLE_READ", AbstractConnectionManager.IsolationLevel.TRANSACTION_REPEATABLE_READ.getValue());
		ScriptableObject.putConstProperty(this, "TRANSACTION_SERIALIZABLE", AbstractConnectionManager.IsolationLevel.TRANSACTION_SERIALIZABLE.getValue());
	}

	@Override
	public abstract String toString();

	/**
	 * Returns the value of a numeric expression rounded by a power of ten.
	 *
	 *	· If digits is negative, the number is rounded to -digits places to the right of the decimal point.
	 *	· If positive, the number is rounded to the left of the decimal point.
	 *
	 * @param value Actual value to round.
	 * @param digits Power of ten to round to.
	 * @return Rounded value of a numeric expression.
	 */
	public double roundTo(double value, int digits)
	{
		// Example: roundTo(1.2345, -2) gives rint(123.45) = 123, so 1.23. roundTo(1250, 2) gives
		// rint(12.5) = 12, so 1200, because rint rounds ties to even.
		if (digits <= 0)
		{
			double shift = Math.pow(10, -digits);
			double d = Math.rint(value * shift);
			return d / shift;
		}
		double shift = Math.pow(10, digits);
		double d = Math.rint(value / shift);
		return d * shift;
	}

	/**
	 * Return the integer part(signed) of the given value.
	 * @param val Argument
	 * @return the integer part(signed) of the given value. If the value is positive the floor of a value is returned, otherwise the ceiling of a value.
	 */
	public double Int(double val)
	{
		// Truncates toward zero: 2.7 gives 2 and -2.7 gives -2. NaN takes the ceil branch and
		// stays NaN.
		if (val > 0)
			return Math.floor(val);
		else
			return Math.ceil(val);
	}

	public long getTickCount()
	{
		return Core.clock();
	}

	/**
	 * Same as {@link #sameValue(double, double, double)}.
	 */
	public boolean isNumberEquals(double a, double b, double eps)
	{
		return sameValue(a, b, eps);
	}

	private static final double D_RES = 1E-12;

	/**
	 * Return <tt>true</tt> if the given value is in range of epsilon-neighbourhood of <tt>0</tt>
	 * @param a number
	 * @param eps epsilon, neighbourhood width. If it is <tt>NaN</tt>
	 * or <tt>eps==0</tt> the default neighbourhood width will be used
	 * @return <tt>a</tt> is in range of epsilon-neighbourhood of <tt>0</tt>
	 */
	public boolean isNumberZero(double a, double eps)
	{
		// The default here is an absolute 1e-12, unlike the relative default in sameValue.
		if (Double.isNaN(eps) || eps == 0d)
			eps = D_RES;
		return Math.abs(a) <= eps;
	}

	public double simpleRoundTo(double value, int digits)
	{
		// A negative digits value means decimal places, as in roundTo. Ties round away from zero,
		// so 2.5 gives 3 where roundTo gives 2.
		double shift = Math.pow(10, -digits);
		double v = Math.abs(value * shift);// Абсолютное значение скалируемого числа
		double vi = Math.floor(v); // Целая часть
		double frac = v - vi;
		// The threshold sits just under one half so values stored a little low still round up.
		// Example: -1.005 * 100 is -100.49999999999999, which rounds to -1.01.
		if (frac > 0.49999)
			++vi;
		double r = vi / shift;
		return value < 0 ? -r : r;
	}

	/**
	 * Uses {@link java.util.UUID#randomUUID()} to generate a random UUID.
	 *
	 * @return the random UUID as an upper-case string
	 */
	public String createGuid()
	{
		// 36 upper-case characters including hyphens.
		return UUID.randomUUID().toString().toUpperCase();
	}

	/**
	 * Same rounding as simpleRoundTo, but static so Java code can call it without a script object.
	 */
	static public double internalRoundTo(double value, int digits)
	{
		double shift = Math.pow(10, -digits);
		double v = Math.abs(value * shift);// Абсолютное значение скалируемого числа
		double vi = Math.floor(v); // Целая часть
		double frac = v - vi;
		if (frac > 0.49999)
		{
			++vi;
		}
		double r = vi / shift;
		return value < 0 ? -r : r;
	}

	public static boolean sameValue(double a, double b, double eps) 
	{
		if (Double.isNaN(eps) || eps == 0.0)
		{
			// Relative default: 1e-12 times the smaller magnitude, with 1e-12 as the floor. For
			// 1e6 against 1e6 + 1e-7, eps is 1e-6, so they match. A NaN in a or b always gives
			// false.
			eps = Math.max(Math.min(Math.abs(a), Math.abs(b)) * D_RES, D_RES);
		}
		if (a > b)
		{
			return (a - b) <= eps;
		}
		else
		{
			return (b - a) <= eps;
		}
	}

	public abstract void startTransaction();

	public abstract void commitTransaction() throws Exception;

	public abstract void rollbackTransaction() throws SQLException;

	public abstract void save() throws Exception;

	public abstract void sleep(int millis) throws InterruptedException;

	public abstract Object createDatasource(double nodeId, double restore);

	public abstract Object createScript(double nodeId);

	public abstract Scriptable createSqlStatement(double datasourceID) throws SQLException;

	public abstract Scriptable createCallableStatement(double datasourceID) throws SQLException;

}
