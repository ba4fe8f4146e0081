/*
 * Provides one process-wide map, created lazily through a holder class, that owns five queue
 * handlers, one per QueueType, each wrapping a NetsMessageQueue built with the shared FileAccess.
 * init must run before getMessageQueueHandler, which throws IllegalStateException until then;
 * calling init again replaces all five handlers.
 */
package eu.quamera.baxi.threadIO.message;

import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.NetsError;

public class NetsMessageQueueMap 
{
	/**
	 * Holder idiom: the JVM creates INSTANCE on the first getInstance call, and class
	 * initialization makes that creation thread-safe.
	 */
	private static class MessageQueueMapHolder
	{
		private static final NetsMessageQueueMap INSTANCE = new NetsMessageQueueMap();
	}
	
	private NetsMessageQueueHandler _QODFS13Controller;
	private NetsMessageQueueHandler _QODFS13LowLevel;
	private NetsMessageQueueHandler _QOBaxiCtrlMsgRec;
	private NetsMessageQueueHandler _QOBaxiCtrl;
	private NetsMessageQueueHandler _QOHost;
	private FileAccess fileAccess = null;

	private NetsMessageQueueMap()
	{}
	
	public static NetsMessageQueueMap getInstance()
	{
		return MessageQueueMapHolder.INSTANCE;
	}

	// NetsMessageQueues expects other parts of the system to be ready  
	// e.g. FileAccess must be initialized
	public void init(FileAccess fileAccess)
	{
		this.fileAccess = fileAccess;
		
		_QODFS13Controller = new NetsMessageQueueHandler(new NetsMessageQueue(QueueType.DFS_13_CONTROLLER, fileAccess));
		_QODFS13LowLevel   = new NetsMessageQueueHandler(new NetsMessageQueue(QueueType.DFS_13_LOW_LEVEL, fileAccess));
		_QOBaxiCtrl        = new NetsMessageQueueHandler(new NetsMessageQueue(QueueType.BAXI_CTRL, fileAccess));
		_QOBaxiCtrlMsgRec  = new NetsMessageQueueHandler(new NetsMessageQueue(QueueType.BAXI_CTRL_MSG_REC, fileAccess));
		_QOHost            = new NetsMessageQueueHandler(new NetsMessageQueue(QueueType.HOST, fileAccess));
	}
	
	/**
	 * Uses the enum constant name, so HOST gives "HOST"; it does not depend on init.
	 */
	public String getQueueName(QueueType queueType)
	{
		return queueType.name();
	}
	
	// return queue handler by queue type, once the map has been initialized
	public NetsMessageQueueHandler getMessageQueueHandler(QueueType queueType) throws IllegalStateException
	{
		NetsMessageQueueHandler queueHandler = null;
		
		// fileAccess doubles as the initialized flag; init(null) leaves it null, so lookups still
		// throw.
		if ( fileAccess == null )
		{
			throw new IllegalStateException("NetsMessageQueueMap has not been initialized");
		}
		 switch(queueType)
		{
		 	case DFS_13_CONTROLLER:
		 		queueHandler = _QODFS13Controller;
		 		break;
		 	case DFS_13_LOW_LEVEL:
		 		queueHandler = _QODFS13LowLevel;
			 	break;
		  	case BAXI_CTRL:
		  		queueHandler = _QOBaxiCtrl;
		  		break;
		  	case HOST:
		  		queueHandler = _QOHost;
			  	break;
		  	case BAXI_CTRL_MSG_REC:
			  	queueHandler = _QOBaxiCtrlMsgRec;
			  	break;
		 	// Any other queue type is reported as fatal and, if fatal returns, null is returned.
		 	default:
		 		NetsError.getInstance().fatal("getQueueObject unexpected queueType");
		}
		 
		return queueHandler;
	}
}
