/*
 * Runs a server-side script module configured for admin notifications, handing it a message. The
 * module id is read from the server node's descriptor; 0 means none is set. A host, a connection
 * manager and a ServerTask are created and the task's "notify_message" parameter is filled. The
 * compiled script then runs in a Rhino context, followed by the task's onExecute function. Work is
 * committed unless modifications remain. Nested finally blocks release everything in reverse order
 * of creation. SSHost is a minimal host with no client; most of its reporting and logging methods
 * do nothing.
 */
package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.RequestStatistics;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.agent.db.PersonalSessionHelper;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.net.Client;
import inform.agent.net.Security;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class AdminNotifier
{
	/**
	 * Catches any Throwable, Errors included, logs it and returns false, so a failure looks the
	 * same as having no module configured.
	 */
	public static boolean execute(String message)
	{
		try
		{
			return executeWithExceptions(message);
		}
		catch (Throwable e)
		{
			Core.logger.error("AdminNotifier", e);
			return false;
		}
	}

	public static boolean executeWithExceptions(String message) throws IOException, SQLException, IllegalAccessException
	                                                                 , InstantiationException, InvocationTargetException
	{
		double nodeId = MtdEngine.serverNode().descriptor().adminNotifyModule;
		// An id of exactly 0 means no notify module; nothing is created and false is returned.
		if (nodeId == 0)
		{
			return false;
		}
		BasicNode node = (BasicNode)MtdEngine.getValidNode(nodeId);
		SSHost host = new SSHost(nodeId);
		try
		{
			ConnectionManager cm = ConnectionManager.create(host, "AdminNotifier::process");
			try
			{
				ServerTask task = new ServerTask(null, nodeId, host, cm, null);
				try
				{
					task.load();
					// Only the first parameter named "notify_message" receives the message. If
					// there is none, the script runs without it.
					for (Parameter p : task.getParameters().values())
					{
						if ("notify_message".equals(p.getName()))
						{
							p.setAsString(message);
							break;
						}
					}
					// The finally below pairs this with Context.exit on the same thread, as Rhino
					// requires.
					Context cx = Core.asmoJsContextFactory.enterContext();
					try
					{
						// The scope must be set before exec so the script can see the globals
						// built from task, host and connection manager.
						task.setParentScope(ScriptableRequest.createTopLevelScope(cx, task, host, cm));
						org.mozilla.javascript.Script script = CompiledScriptsCache.get(node);
						// The task itself is the scope the script runs in. Its top-level code runs
						// first, then the function named by getOnExecute is called with no
						// arguments.
						script.exec(cx, task);
						if (!Strings.isVoid(task.getOnExecute()))
						{
							ScriptableObject.callMethod(task, task.getOnExecute(), Context.emptyArgs);
						}
						// With unsaved modifications only a warning is logged ("there are unsaved
						// modifications in module ...") and no commit happens, yet true is still
						// returned.
						if (cm.hasModifications())
						{
							Core.logger.warn("Имеются несохраненные модификации в модуле " + node.toLogString());
						}
						else
						{
							cm.commit();
						}
						return true;
					}
					finally
					{
						Context.exit();
					}
				}
				finally
				{
					task.close();
				}
			}
			finally
			{
				cm.release();
			}
		}
		finally
		{
			host.close();
		}
	}

	public static class SSHost implements ServerSideHost, ScriptableHost
	{
		final SSContext ssContext = new SSContext.DefaultContext();
		final long hostId = Core.newHostID();
		final double nodeId;
		final double userId;
		Scriptable topLevelScope = null;
		Constants constants = null;
		/**
		 * Personal sessions opened during the run collect here. close ends them once the script
		 * has finished.
		 */
		ConnectionManager[] personalSessions = PersonalSessionHelper.init();

		/**
		 * Used by execute; the user id is 0.
		 */
		SSHost(double nodeId)
		{
			this.nodeId = nodeId;
			this.userId = 0;
		}

		public SSHost(double nodeId, double userId)
		{
			this.nodeId = nodeId;
			this.userId = userId;
		}

		@Override
		public long getHostID()
		{
			return hostId;
		}

		@Override
		public double getNodeID()
		{
			return nodeId;
		}

		@Override
		public void personalSessionCreated(ConnectionManager ps)
		{
			// add returns the array to keep, so the field is reassigned.
			personalSessions = PersonalSessionHelper.add(personalSessions, ps);
		}

		@Override
		public void personalSessionClosed(ConnectionManager ps)
		{
			PersonalSessionHelper.remove(personalSessions, ps);
		}

		void close()
		{
			PersonalSessionHelper.closeAll(this, personalSessions);
		}

		@Override
		public void idle()
		{
		}

		@Override
		public double getUserID()
		{
			return userId;
		}

		@Override
		public int getTimeZoneOffset()
		{
			return DateTime.serverZoneOffset();
		}

		@Override
		public double getEffectiveUserID()
		{
			return userId;
		}

		/**
		 * The request-state methods discard their input, since there is no client to report to.
		 */
		@Override
		public void putRequestStateCaption(String v)
		{
		}

		@Override
		public void putRequestStateText(String v)
		{
		}

		@Override
		public void putRequestStateResultText(String text) throws Exception
		{
		}

		@Override
		public void putRequestStateInstruction(String v)
		{
		}

		@Override
		public void putRequestStateProgressMin(int v)
		{
		}

		@Override
		public void putRequestStateProgressMax(int v)
		{
		}

		@Override
		public void putRequestStateProgressPosition(int v)
		{
		}

		@Override
		public void putRequestStateProgressVisible(boolean v)
		{
		}

		@Override
		public void putRequestStateLog(String v)
		{
		}

		@Override
		public void putRequestStateEnter()
		{
		}

		@Override
		public void putRequestStateLeave()
		{
		}

		/**
		 * Log output from the script is discarded.
		 */
		@Override
		public void writeLog(String v)
		{
		}

		@Override
		public void appendToLog(String v)
		{
		}

		@Override
		public void writeLogLine(String v)
		{
		}

		@Override
		public VersionInfo getClientVersion()
		{
			// Without a client connection there is no version, the session id is 0 and client
			// returns null.
			return null;
		}

		@Override
		public double getSessionID()
		{
			return 0;
		}

		@Override
		public void sendResult()
		{
		}

		@Override
		public Client client()
		{
			return null;
		}

		@Override
		public Security security()
		{
			// Returns the constant Security.ZERO instead of per-user security.
			return Security.ZERO;
		}

		@Override
		public DatabaseDescriptor getDBLogin(DatabaseDescriptor v)
		{
			return null;
		}

		@Override
		public RequestStatistics.Value rqstat()
		{
			return null;
		}

		@Override
		public void rqstat(RequestStatistics.Value v)
		{
		}

		@Override
		public SSContext getSSContext()
		{
			return ssContext;
		}

		@Override
		public boolean isCancelled()
		{
			// Always false, so a running notification script cannot be cancelled through this
			// host.
			return false;
		}

		@Override
		public void sendTraceLabel(SSContext context, String text)
		{
		}

		@Override
		public void standing(long time)
		{
		}

		@Override
		public String toLogString()
		{
			return "AdminNotifier";
		}

		@Override
		public String getCancelReason()
		{
			return null;
		}

		@Override
		public Scriptable getTopLevelScope()
		{
			// Null until setTopLevelScope is called.
			return topLevelScope;
		}

		@Override
		public void setTopLevelScope(Scriptable topLevelScope)
		{
			this.topLevelScope = topLevelScope;
		}

		@Override
		public Constants getConstants()
		{
			return constants;
		}

		@Override
		public void setConstants(Constants constants)
		{
			this.constants = constants;
		}

		@Override
		public SSContext getRootContext()
		{
			// The same context object serves as both the current and the root context.
			return ssContext;
		}
	}
}
