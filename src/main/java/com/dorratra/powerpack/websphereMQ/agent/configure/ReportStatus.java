package com.dorratra.powerpack.websphereMQ.agent.configure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class prints the overall result after the job has finished on a console in columnar manner.
 *
 */
public class ReportStatus {
	private static QueueManagerProperties qmProperties;
	/**
	 * 
	 * This method prints the overall result on a console in columnar manner.
	 * 
	 * @param allQMs This ArrayList contains the all queue manager details
	 */
	public static void reportOverallStatus(ArrayList allQMs)
	{
		Iterator itr1 = allQMs.iterator();

		Columnist.printLine("");
		Columnist.printLine("Object Name" + "\t\t\t" + "Object Type"+ "\t" + "Property Name"+"\t\t   "+"Old Value"+"\t\t" + "New Value"+ "\t   " + "Change Status");
		Columnist.printLine("-------------------------------------------------------------------------------------------------------------------------------------");
		while(itr1.hasNext())
		{
			 // Kept in a static field because padSpaceInObjectName reads the current queue
			 // manager's name, host and port from it.
			 qmProperties = (QueueManagerProperties)itr1.next();
			 final String QMName = qmProperties.getQMName();
			 HashMap mqObjectRecord = qmProperties.getQMObjectsRecord();
			
			 /* This Tree set sorts the ObjectNames of all queue manager with QueueManager(where change has been applied) 
			  *  in beginning and others(alphabetically). E.g. QM1, SYSTEM.ADMIN.CONFIG.QUEUE, SYSTEM.ADMIN.PERFM.QUEUE, XMITLQ */ 
			 TreeSet keys=new TreeSet(new Comparator(){
				 public int compare(Object o1, Object o2){
					 
					int result =0;
				 	String t1=(String)o1;
				 	String t2=(String)o2;
				 	// Never returns 0, so the TreeSet keeps every key, even equal ones. Keys
				 	// holding the queue manager name always sort first; the rest come in
				 	// case-insensitive order.
				 	if(t1.indexOf(QMName) == -1 && t1.compareToIgnoreCase(t2)>=0)
				 	{
				 		result = 1;
				 	}
				 	else
				 	{
				 		result = -1;
				 	}
				 	return result;
				 }
			 });
			 keys.addAll(mqObjectRecord.keySet());
			 // An empty record with a status other than "Failed" prints nothing for that queue
			 // manager.
			 if(keys.isEmpty())
			 {
				 if(qmProperties.getConnectionStatus().equalsIgnoreCase("Failed")){
					 Columnist.printLine(qmProperties.getQMName() + "[" + qmProperties.getHostName() + ":" + qmProperties.getPort() + "]" + " Connection failure" + "\n" );
				}

			 }else{
				 Iterator itr = keys.iterator();
				 if(qmProperties.isHandShakeQM()){
					 Columnist.printLine(qmProperties.getQMName() + "[" + qmProperties.getHostName() + ":" + qmProperties.getPort() + "]");					
				 }
				 while(itr.hasNext())
				 {
					 String key = itr.next().toString();
					 MQObject object = (MQObject)(mqObjectRecord.get(key));
					 Columnist.printLine(padSpaceInObjectName(object.getMQObjName(),"ObjectName") + padSpaceInObjectName(object.getMQObjType(),"ObjectType") + 
					padSpaceInObjectName(object.getMQPropName(),"PropertyName") +padSpaceInObjectName(object.getPrevValue(),"") + 
					padSpaceInObjectName(object.getCurrValue(), "") + object.getChangeStatus());
				}
				 Columnist.printLine("");
			}		
		}
	}

	/**
	 * 
	 * @param  allQMs   This ArrayList contains all Queue Manager Details
	 * @return whether all changes has been applied successfully or not
	 */
	public static boolean ifAnyChangeFailed(ArrayList allQMs)
	{
		Iterator itr1 = allQMs.iterator();
		
		while(itr1.hasNext())
		{
			QueueManagerProperties qmProperties = (QueueManagerProperties)itr1.next();
			HashMap mqRecord = qmProperties.getQMObjectsRecord();
			Set keys = mqRecord.keySet();
			Iterator itr2 = keys.iterator();
			
			// A queue manager with no records counts as a failure, so a skipped or unconnected one
			// gives false.
			if(keys.size() == 0){
				return false;
			}
			while(itr2.hasNext())
			{
				String key = (String)itr2.next();
				MQObject mqObject = (MQObject)mqRecord.get(key);
				// Only the exact status "Failed" (any case) counts; "Not Changed" passes.
				if(mqObject.getChangeStatus().equalsIgnoreCase("Failed")){
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * 
	 * This method adds the extra white spaces to keep a column value in certain size to display column output on console.
	 * 
	 * @param name column value
	 * @param type column kind: ObjectName, ObjectType, PropertyName or any other for value columns
	 * @return value padded with white spaces 
	 */
	public static String padSpaceInObjectName(String name, String type)
	{
		// Any value containing the queue manager name gets "[host:port]" appended, which also
		// applies to old and new value columns.
		if (name.indexOf(qmProperties.getQMName()) != -1)
		{
			name = name.concat("[" + qmProperties.getHostName() + ":" + qmProperties.getPort()+"]");
		}
		int length=-1;
		
		if(type.equalsIgnoreCase("ObjectName"))
			length = 35;
		else if(type.equalsIgnoreCase("ObjectType"))
			length = 10;
		else if(type.equalsIgnoreCase("PropertyName"))
			length = 30;
		else
			length=20;
		
		StringBuffer temp = new StringBuffer(length);
		// Values longer than the width are not cut; for example, a 40-character name in the 35
		// column gets no padding and shifts later columns.
		for(int i= 0 ; i< length-name.length() ; i++)
		{
			temp.append(" ");
		}
		temp= temp.insert(0, name);
		return temp.toString();
	}
}
