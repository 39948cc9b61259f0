/*
 * Creates and migrates the local SQLite database that holds apiaries and the records tied to them,
 * such as hives, queens, inspections, treatments, harvests and contacts. The Android
 * SQLiteOpenHelper base decides which callback runs when the database is first opened. onCreate
 * builds every table in its current shape on a fresh install. onUpgrade brings an older stored
 * schema up to version 21 step by step, and the empty onDowngrade leaves a newer schema as it is
 * instead of the base class default of throwing. onCreate and onUpgrade repeat the same column
 * lists, so a table change has to be made in both places and paired with a version bump.
 */
package com.soltavia.apiarybook.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper class for SQLite
 *
 * <br/>This class handles database creation based on database schema and migration when necessary.
 */
public class ApiaryBookDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Constructor
	 *
	 * @param context calling context
	 */
	public ApiaryBookDatabaseHelper(Context context) {
		// Passes the file name, a null cursor factory (meaning the default one) and schema version
		// 21 to the base class. The base class opens the file lazily on the first
		// getReadableDatabase or getWritableDatabase call and compares the stored version with 21
		// at that point. Raising 21 needs a new oldVersion block in onUpgrade and matching changes
		// here in onCreate.
		super(context, "ApiaryBook.db", null, 21);
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each table has an _id declared INTEGER PRIMARY KEY, which SQLite makes an alias of the
		// rowid, so an id is assigned on insert when none is given. All other data fields are
		// declared TEXT, so dates, counts, amounts and coordinates are stored as strings.
		db.execSQL("CREATE TABLE apiaries (_id INTEGER PRIMARY KEY,apiary TEXT,address TEXT,owner TEXT,owneraddress TEXT,ownerphone TEXT,ownerid TEXT,latitude TEXT,longitude TEXT,description TEXT )");
		// Link columns such as apiaryid are written as a bare REFERENCES clause with no type name,
		// which SQLite accepts; such a column gets no type affinity and keeps each value in the
		// form it was inserted.
		db.execSQL("CREATE TABLE veterinarychecks (_id INTEGER PRIMARY KEY,checkdate TEXT,examined TEXT,condition TEXT,samples TEXT,conclusion TEXT,person TEXT,apiaryid REFERENCES apiaries(_id) )");
		// treatments refers to hives, which is only created further down. SQLite does not require
		// a referenced table to exist when the referencing table is created, so the order of these
		// CREATE statements does not matter.
		db.execSQL("CREATE TABLE treatments (_id INTEGER PRIMARY KEY,treatmentdate TEXT,disease TEXT,product TEXT,familyno TEXT,familydoses TEXT,quantity TEXT,person TEXT,apiaryid REFERENCES apiaries(_id),hiveid REFERENCES hives(_id),enddate TEXT )");
		db.execSQL("CREATE TABLE pastoraltrips (_id INTEGER PRIMARY KEY,departuredate TEXT,departurecounty TEXT,destinationdate TEXT,destinationcounty TEXT,harvesttype TEXT,notes TEXT,apiaryid REFERENCES apiaries(_id),hiveno TEXT,scope TEXT,departurelatitude TEXT,departurelongitude TEXT,destinationlatitude TEXT,destinationlongitude TEXT )");
		db.execSQL("CREATE TABLE harvests (_id INTEGER PRIMARY KEY,harvestdate TEXT,product TEXT,quantity TEXT,unit TEXT,description TEXT,apiaryid REFERENCES apiaries(_id),hiveid REFERENCES hives(_id) )");
		db.execSQL("CREATE TABLE todos (_id INTEGER PRIMARY KEY,startdate TEXT,duedate TEXT,subject TEXT,description TEXT,completed TEXT,priority TEXT,apiaryid REFERENCES apiaries(_id),hiveid REFERENCES hives(_id) )");
		db.execSQL("CREATE TABLE beehives (_id INTEGER PRIMARY KEY,beehivedate TEXT,initialno TEXT,inpurchases TEXT,intransfer TEXT,inswarming TEXT,intotal TEXT,outsales TEXT,outtransfer TEXT,outunification TEXT,outloss TEXT,outtotal TEXT,finalno TEXT,apiaryid REFERENCES apiaries(_id),description TEXT )");
		db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY,notedate TEXT,title TEXT,description TEXT,hiveid REFERENCES hives(_id),apiaryid REFERENCES apiaries(_id) )");
		// This hives column list, including label at the end, must stay identical to the one in
		// the oldVersion 1 upgrade block, or fresh and upgraded databases will differ.
		db.execSQL("CREATE TABLE hives (_id INTEGER PRIMARY KEY,hiveno TEXT,hivedate TEXT,framesno TEXT,source TEXT,hivetype TEXT,hivestate TEXT,beesource TEXT,beestrength TEXT,beestrengthtype TEXT,description TEXT,bottom TEXT,flagged TEXT,starred TEXT,code TEXT,apiaryid REFERENCES apiaries(_id),label TEXT )");
		db.execSQL("CREATE TABLE hiveshistory (_id INTEGER PRIMARY KEY,hivedate TEXT,hivestate TEXT,beesource TEXT,beestrength TEXT,beestrengthtype TEXT,description TEXT,hiveid REFERENCES hives(_id),apiaryid REFERENCES apiaries(_id) )");
		db.execSQL("CREATE TABLE queens (_id INTEGER PRIMARY KEY,queendate TEXT,name TEXT,breed TEXT,year TEXT,color TEXT,status TEXT,origin TEXT,state TEXT,flagged TEXT,starred TEXT,description TEXT,apiaryid REFERENCES apiaries(_id) )");
		// Each queenshistory row carries four links at once: to a hive-queen pairing, to a queen,
		// to a hive and to an apiary.
		db.execSQL("CREATE TABLE queenshistory (_id INTEGER PRIMARY KEY,queendate TEXT,color TEXT,status TEXT,state TEXT,description TEXT,hivequeenid REFERENCES hivequeens(_id),queenid REFERENCES queens(_id),hiveid REFERENCES hives(_id),apiaryid REFERENCES apiaries(_id) )");
		db.execSQL("CREATE TABLE hivequeens (_id INTEGER PRIMARY KEY,queendate TEXT,queenid REFERENCES queens(_id),hiveid REFERENCES hives(_id),apiaryid REFERENCES apiaries(_id) )");
		// Holds up to six frame entries as fixed column pairs, frames/framesno and
		// frames1/frames1no through frames5/frames5no, inside the row itself.
		db.execSQL("CREATE TABLE hivecomponents (_id INTEGER PRIMARY KEY,actiondate TEXT,componentno TEXT,unit TEXT,type TEXT,action TEXT,frames TEXT,framesno TEXT,frames1 TEXT,frames1no TEXT,frames2 TEXT,frames2no TEXT,frames3 TEXT,frames3no TEXT,frames4 TEXT,frames4no TEXT,frames5 TEXT,frames5no TEXT,framescontent TEXT,description TEXT,hiveid REFERENCES hives(_id),apiaryid REFERENCES apiaries(_id) )");
		// notes and weather come after the link columns, the same place the version 8 upgrade step
		// puts them with ALTER TABLE, which always appends. This keeps the column order the same
		// in fresh and upgraded databases.
		db.execSQL("CREATE TABLE hiveinspections (_id INTEGER PRIMARY KEY,inspectiondate TEXT,framesno TEXT,framesbees TEXT,framesbeesno TEXT,frameshoneybody TEXT,frameshoneybodyno TEXT,frameshoneysupers TEXT,frameshoneysupersno TEXT,framesbeebread TEXT,framesbeebreadno TEXT,framesbroodeggs TEXT,framesbroodeggsno TEXT,framesbroodlarva TEXT,framesbroodlarvano TEXT,framesbroodcapped TEXT,framesbroodcappedno TEXT,queencells TEXT,queencellsinfo TEXT,queen TEXT,queeninfo TEXT,queenless TEXT,propolis TEXT,propolisno TEXT,temper TEXT,hivecondition TEXT,disease TEXT,diseaseother TEXT,pest TEXT,description TEXT,beestrength TEXT,beestrengthtype TEXT,drones TEXT,dronesno TEXT,dronecells TEXT,dronecellsinfo TEXT,layingpattern TEXT,pollengathering TEXT,pollengatheringinfo TEXT,hiveid REFERENCES hives(_id),apiaryid REFERENCES apiaries(_id),notes TEXT,weather TEXT )");
		db.execSQL("CREATE TABLE feedings (_id INTEGER PRIMARY KEY,feedingdate TEXT,feedingtype TEXT,foodtype TEXT,foodtypeother TEXT,product TEXT,producer TEXT,quantity TEXT,unit TEXT,description TEXT,hiveid REFERENCES hives(_id),apiaryid REFERENCES apiaries(_id) )");
		db.execSQL("CREATE TABLE inventory (_id INTEGER PRIMARY KEY,inventorydate TEXT,category TEXT,item TEXT,quantity TEXT,description TEXT,apiaryid REFERENCES apiaries(_id) )");
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY,filedate TEXT,filename TEXT,filetype TEXT,noteid REFERENCES notes(_id),apiaryid REFERENCES apiaries(_id),hiveid REFERENCES hives(_id) )");
		db.execSQL("CREATE TABLE labels (_id INTEGER PRIMARY KEY,name TEXT,description TEXT,color TEXT )");
		db.execSQL("CREATE TABLE hiveweights (_id INTEGER PRIMARY KEY,weightdate TEXT,quantity TEXT,unit TEXT,description TEXT,apiaryid REFERENCES apiaries(_id),hiveid REFERENCES hives(_id) )");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY,startdate TEXT,enddate TEXT,name TEXT,location TEXT,country TEXT,description TEXT,apiaryid REFERENCES apiaries(_id) )");
		db.execSQL("CREATE TABLE financials (_id INTEGER PRIMARY KEY,financialdate TEXT,type TEXT,category TEXT,amount TEXT,currency TEXT,description TEXT,apiaryid REFERENCES apiaries(_id) )");
		db.execSQL("CREATE TABLE forages (_id INTEGER PRIMARY KEY,startmonth TEXT,startmonthpart TEXT,endmonth TEXT,endmonthpart TEXT,name TEXT,scientific TEXT,type TEXT,source TEXT,description TEXT,apiaryid REFERENCES apiaries(_id),distance TEXT,latitude TEXT,longitude TEXT,location TEXT )");
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY,name TEXT,organization TEXT,title TEXT,mobilephone TEXT,homephone TEXT,workphone TEXT,email TEXT,website TEXT,homeaddress TEXT,apiaryaddress TEXT,apiarylatitude TEXT,apiarylongitude TEXT,notes TEXT,birthday TEXT,starred TEXT,label TEXT )");
		db.execSQL("CREATE TABLE hivelabels (_id INTEGER PRIMARY KEY,labeldate TEXT,hiveid REFERENCES hives(_id),labelid REFERENCES labels(_id),apiaryid REFERENCES apiaries(_id) )");
		// Pure link table: each row pairs one apiary with one file and has no data of its own.
		db.execSQL("CREATE TABLE apiaryfiles (_id INTEGER PRIMARY KEY,apiaryid REFERENCES apiaries(_id),fileid REFERENCES files(_id) )");
		db.execSQL("CREATE TABLE reports (_id INTEGER PRIMARY KEY,reportdate TEXT,category TEXT,hives TEXT,latitude TEXT,longitude TEXT,location TEXT,description TEXT )");
		db.execSQL("CREATE TABLE varroamites (_id INTEGER PRIMARY KEY,varroadate TEXT,number TEXT,level TEXT,method TEXT,infestation TEXT,description TEXT,hiveid REFERENCES hives(_id),apiaryid REFERENCES apiaries(_id) )");
		db.execSQL("CREATE TABLE rearings (_id INTEGER PRIMARY KEY,startdate TEXT,name TEXT,type TEXT,startday TEXT,notes TEXT,completed TEXT,apiaryid REFERENCES apiaries(_id) )");
		// A rearing event belongs to a rearing through rearingid and also carries its apiary
		// directly.
		db.execSQL("CREATE TABLE rearingevents (_id INTEGER PRIMARY KEY,eventdate TEXT,name TEXT,notes TEXT,completed TEXT,rearingid REFERENCES rearings(_id),apiaryid REFERENCES apiaries(_id) )");
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onDowngrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// each step below ignores SQL errors, e.g. when the table or column already exists
		if (oldVersion == 1) {
			// Runs only when the stored version is exactly 1. Unlike the later steps, its
			// statements are not wrapped in try blocks, so an SQLException here leaves onUpgrade.
			// SQLiteOpenHelper runs the upgrade in one transaction, so the whole migration then
			// rolls back and the open call fails.
			db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY,notedate TEXT,title TEXT,description TEXT,hiveid REFERENCES hives(_id),apiaryid REFERENCES apiaries(_id) )");
			// hives is created here with its label column already present. For oldVersion 1, the
			// version 7 step's ALTER TABLE hives ADD COLUMN label then fails as a duplicate and is
			// ignored.
			db.execSQL("CREATE TABLE hives (_id INTEGER PRIMARY KEY,hiveno TEXT,hivedate TEXT,framesno TEXT,source TEXT,hivetype TEXT,hivestate TEXT,beesource TEXT,beestrength TEXT,beestrengthtype TEXT,description TEXT,bottom TEXT,flagged TEXT,starred TEXT,code TEXT,apiaryid REFERENCES apiaries(_id),label TEXT )");
			db.execSQL("CREATE TABLE hiveshistory (_id INTEGER PRIMARY KEY,hivedate TEXT,hivestate TEXT,beesource TEXT,beestrength TEXT,beestrengthtype TEXT,description TEXT,hiveid REFERENCES hives(_id),apiaryid REFERENCES apiaries(_id) )");
			db.execSQL("CREATE TABLE queens (_id INTEGER PRIMARY KEY,queendate TEXT,name TEXT,breed TEXT,year TEXT,color TEXT,status TEXT,origin TEXT,state TEXT,flagged TEXT,starred TEXT,description TEXT,apiaryid REFERENCES apiaries(_id) )");
			db.execSQL("CREATE TABLE queenshistory (_id INTEGER PRIMARY KEY,queendate TEXT,color TEXT,status TEXT,state TEXT,description TEXT,hivequeenid REFERENCES hivequeens(_id),queenid REFERENCES queens(_id),hiveid REFERENCES hives(_id),apiaryid REFERENCES apiaries(_id) )");
			db.execSQL("CREATE TABLE hivecomponents (_id INTEGER PRIMARY KEY,actiondate TEXT,componentno TEXT,unit TEXT,type TEXT,action TEXT,frames TEXT,framesno TEXT,frames1 TEXT,frames1no TEXT,frames2 TEXT,frames2no TEXT,frames3 TEXT,frames3no TEXT,frames4 TEXT,frames4no TEXT,frames5 TEXT,frames5no TEXT,framescontent TEXT,description TEXT,hiveid REFERENCES hives(_id),apiaryid REFERENCES apiaries(_id) )");
			db.execSQL("CREATE TABLE hiveinspections (_id INTEGER PRIMARY KEY,inspectiondate TEXT,framesno TEXT,framesbees TEXT,framesbeesno TEXT,frameshoneybody TEXT,frameshoneybodyno TEXT,frameshoneysupers TEXT,frameshoneysupersno TEXT,framesbeebread TEXT,framesbeebreadno TEXT,framesbroodeggs TEXT,framesbroodeggsno TEXT,framesbroodlarva TEXT,framesbroodlarvano TEXT,framesbroodcapped TEXT,framesbroodcappedno TEXT,queencells TEXT,queencellsinfo TEXT,queen TEXT,queeninfo TEXT,queenless TEXT,propolis TEXT,propolisno TEXT,temper TEXT,hivecondition TEXT,disease TEXT,diseaseother TEXT,pest TEXT,description TEXT,beestrength TEXT,beestrengthtype TEXT,drones TEXT,dronesno TEXT,dronecells TEXT,dronecellsinfo TEXT,layingpattern TEXT,pollengathering TEXT,pollengatheringinfo TEXT,hiveid REFERENCES hives(_id),apiaryid REFERENCES apiaries(_id),notes TEXT,weather TEXT )");
			db.execSQL("CREATE TABLE hivequeens (_id INTEGER PRIMARY KEY,queendate TEXT,queenid REFERENCES queens(_id),hiveid REFERENCES hives(_id),apiaryid REFERENCES apiaries(_id) )");
		}
		// These are separate ifs, not else-ifs, so every step newer than the stored version runs
		// in turn. For example, oldVersion 12 skips the blocks up to oldVersion < 12 and runs
		// every block from oldVersion < 13 through oldVersion < 21, while oldVersion 1 enters all
		// of them.
		if (oldVersion < 3) {
			try {
				// If the table already exists, CREATE TABLE raises SQLException and the step is
				// skipped without comparing columns. An existing table therefore keeps whatever
				// columns it had.
				db.execSQL("CREATE TABLE feedings (_id INTEGER PRIMARY KEY,feedingdate TEXT,feedingtype TEXT,foodtype TEXT,foodtypeother TEXT,product TEXT,producer TEXT,quantity TEXT,unit TEXT,description TEXT,hiveid REFERENCES hives(_id),apiaryid REFERENCES apiaries(_id) )");
			} catch (SQLException e) {
			}
		}
		if (oldVersion < 4) {
			try {
				// pastoraltrips is never created in onUpgrade, so this ALTER and the later
				// pastoraltrips ALTERs only succeed when the table came with the stored schema. If
				// the table is missing, the SQLException is ignored just like a duplicate column.
				// ADD COLUMN leaves every existing row with NULL in the new column.
				db.execSQL("ALTER TABLE pastoraltrips ADD COLUMN hiveno TEXT");
			} catch (SQLException e) {
			}
		}
		if (oldVersion < 5) {
			try {
				db.execSQL("CREATE TABLE inventory (_id INTEGER PRIMARY KEY,inventorydate TEXT,category TEXT,item TEXT,quantity TEXT,description TEXT,apiaryid REFERENCES apiaries(_id) )");
			} catch (SQLException e) {
			}
		}
		if (oldVersion < 6) {
			try {
				db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY,filedate TEXT,filename TEXT,filetype TEXT,noteid REFERENCES notes(_id),apiaryid REFERENCES apiaries(_id),hiveid REFERENCES hives(_id) )");
			} catch (SQLException e) {
			}
		}
		// Version 7 adds the labels table and two columns. Each statement has its own try, so one
		// failing statement does not stop the others from running.
		if (oldVersion < 7) {
			try {
				db.execSQL("CREATE TABLE labels (_id INTEGER PRIMARY KEY,name TEXT,description TEXT,color TEXT )");
			} catch (SQLException e) {
			}
			try {
				db.execSQL("ALTER TABLE hives ADD COLUMN label TEXT");
			} catch (SQLException e) {
			}
			try {
				db.execSQL("ALTER TABLE pastoraltrips ADD COLUMN scope TEXT");
			} catch (SQLException e) {
			}
		}
		// For oldVersion 1, hiveinspections was created above with notes and weather already, so
		// those two ALTERs in this block fail as duplicates and are skipped. The apiaries and
		// beehives ALTERs depend on the tables already stored.
		if (oldVersion < 8) {
			try {
				db.execSQL("ALTER TABLE beehives ADD COLUMN description TEXT");
			} catch (SQLException e) {
			}
			try {
				db.execSQL("ALTER TABLE apiaries ADD COLUMN latitude TEXT");
			} catch (SQLException e) {
			}
			try {
				db.execSQL("ALTER TABLE apiaries ADD COLUMN longitude TEXT");
			} catch (SQLException e) {
			}
			try {
				db.execSQL("ALTER TABLE apiaries ADD COLUMN description TEXT");
			} catch (SQLException e) {
			}
			try {
				db.execSQL("ALTER TABLE hiveinspections ADD COLUMN notes TEXT");
			} catch (SQLException e) {
			}
			try {
				db.execSQL("ALTER TABLE hiveinspections ADD COLUMN weather TEXT");
			} catch (SQLException e) {
			}
			try {
				// hiveweights is created here with hiveid already included, so for any oldVersion
				// below 8 the version 13 ALTER that adds hiveid to it fails and is ignored.
				db.execSQL("CREATE TABLE hiveweights (_id INTEGER PRIMARY KEY,weightdate TEXT,quantity TEXT,unit TEXT,description TEXT,apiaryid REFERENCES apiaries(_id),hiveid REFERENCES hives(_id) )");
			} catch (SQLException e) {
			}
		}
		if (oldVersion < 9) {
			try {
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY,startdate TEXT,enddate TEXT,name TEXT,location TEXT,country TEXT,description TEXT,apiaryid REFERENCES apiaries(_id) )");
			} catch (SQLException e) {
			}
		}
		if (oldVersion < 10) {
			try {
				db.execSQL("CREATE TABLE financials (_id INTEGER PRIMARY KEY,financialdate TEXT,type TEXT,category TEXT,amount TEXT,currency TEXT,description TEXT,apiaryid REFERENCES apiaries(_id) )");
			} catch (SQLException e) {
			}
		}
		if (oldVersion < 11) {
			try {
				db.execSQL("CREATE TABLE forages (_id INTEGER PRIMARY KEY,startmonth TEXT,startmonthpart TEXT,endmonth TEXT,endmonthpart TEXT,name TEXT,scientific TEXT,type TEXT,source TEXT,description TEXT,apiaryid REFERENCES apiaries(_id),distance TEXT,latitude TEXT,longitude TEXT,location TEXT )");
			} catch (SQLException e) {
			}
		}
		if (oldVersion < 12) {
			try {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY,name TEXT,organization TEXT,title TEXT,mobilephone TEXT,homephone TEXT,workphone TEXT,email TEXT,website TEXT,homeaddress TEXT,apiaryaddress TEXT,apiarylatitude TEXT,apiarylongitude TEXT,notes TEXT,birthday TEXT,starred TEXT,label TEXT )");
			} catch (SQLException e) {
			}
		}
		if (oldVersion < 13) {
			try {
				// ADD COLUMN with only a REFERENCES clause gives the same untyped link column that
				// onCreate declares. Rows that existed before the upgrade get a NULL hiveid.
				db.execSQL("ALTER TABLE treatments ADD COLUMN hiveid REFERENCES hives(_id)");
			} catch (SQLException e) {
			}
			try {
				db.execSQL("ALTER TABLE harvests ADD COLUMN hiveid REFERENCES hives(_id)");
			} catch (SQLException e) {
			}
			try {
				db.execSQL("ALTER TABLE todos ADD COLUMN hiveid REFERENCES hives(_id)");
			} catch (SQLException e) {
			}
			try {
				db.execSQL("ALTER TABLE hiveweights ADD COLUMN hiveid REFERENCES hives(_id)");
			} catch (SQLException e) {
			}
			try {
				// files is created in the version 6 step with hiveid already, so for oldVersion
				// below 6 this ALTER is a duplicate and is ignored. It only takes effect for a
				// stored files table that lacks the column.
				db.execSQL("ALTER TABLE files ADD COLUMN hiveid REFERENCES hives(_id)");
			} catch (SQLException e) {
			}
		}
		if (oldVersion < 14) {
			try {
				db.execSQL("CREATE TABLE hivelabels (_id INTEGER PRIMARY KEY,labeldate TEXT,hiveid REFERENCES hives(_id),labelid REFERENCES labels(_id),apiaryid REFERENCES apiaries(_id) )");
			} catch (SQLException e) {
			}
			try {
				db.execSQL("CREATE TABLE apiaryfiles (_id INTEGER PRIMARY KEY,apiaryid REFERENCES apiaries(_id),fileid REFERENCES files(_id) )");
			} catch (SQLException e) {
			}
		}
		// Repeats the apiaryfiles CREATE from version 14. For oldVersion 14 this is the statement
		// that makes the table. For any oldVersion below 14 the table already exists from the step
		// above, so this CREATE fails and is ignored.
		if (oldVersion < 15) {
			try {
				db.execSQL("CREATE TABLE apiaryfiles (_id INTEGER PRIMARY KEY,apiaryid REFERENCES apiaries(_id),fileid REFERENCES files(_id) )");
			} catch (SQLException e) {
			}
		}
		if (oldVersion < 16) {
			try {
				// forages is created in the version 11 step with distance, latitude, longitude and
				// location already in it. For oldVersion below 11, these three ALTERs and the
				// location ALTER in version 17 fail as duplicates; they add columns only to a
				// stored forages table that lacks them.
				db.execSQL("ALTER TABLE forages ADD COLUMN distance TEXT");
			} catch (SQLException e) {
			}
			try {
				db.execSQL("ALTER TABLE forages ADD COLUMN latitude TEXT");
			} catch (SQLException e) {
			}
			try {
				db.execSQL("ALTER TABLE forages ADD COLUMN longitude TEXT");
			} catch (SQLException e) {
			}
		}
		if (oldVersion < 17) {
			try {
				// treatments, like pastoraltrips, is not created by any upgrade step, so enddate
				// is appended to the stored table, matching the last column in onCreate.
				db.execSQL("ALTER TABLE treatments ADD COLUMN enddate TEXT");
			} catch (SQLException e) {
			}
			try {
				db.execSQL("ALTER TABLE forages ADD COLUMN location TEXT");
			} catch (SQLException e) {
			}
		}
		if (oldVersion < 18) {
			try {
				db.execSQL("CREATE TABLE reports (_id INTEGER PRIMARY KEY,reportdate TEXT,category TEXT,hives TEXT,latitude TEXT,longitude TEXT,location TEXT,description TEXT )");
			} catch (SQLException e) {
			}
		}
		if (oldVersion < 19) {
			try {
				db.execSQL("CREATE TABLE varroamites (_id INTEGER PRIMARY KEY,varroadate TEXT,number TEXT,level TEXT,method TEXT,infestation TEXT,description TEXT,hiveid REFERENCES hives(_id),apiaryid REFERENCES apiaries(_id) )");
			} catch (SQLException e) {
			}
		}
		// rearingevents refers to rearings, so both are added in the same step. Creating rearings
		// first keeps the order the same as in onCreate, although SQLite would accept either
		// order.
		if (oldVersion < 20) {
			try {
				db.execSQL("CREATE TABLE rearings (_id INTEGER PRIMARY KEY,startdate TEXT,name TEXT,type TEXT,startday TEXT,notes TEXT,completed TEXT,apiaryid REFERENCES apiaries(_id) )");
			} catch (SQLException e) {
			}
			try {
				db.execSQL("CREATE TABLE rearingevents (_id INTEGER PRIMARY KEY,eventdate TEXT,name TEXT,notes TEXT,completed TEXT,rearingid REFERENCES rearings(_id),apiaryid REFERENCES apiaries(_id) )");
			} catch (SQLException e) {
			}
		}
		// Version 21 appends the four departure and destination coordinate columns, in the same
		// order they close the pastoraltrips column list in onCreate. This is the last step, so
		// the block for a new version 22 would go after it.
		if (oldVersion < 21) {
			try {
				db.execSQL("ALTER TABLE pastoraltrips ADD COLUMN departurelatitude TEXT");
			} catch (SQLException e) {
			}
			try {
				db.execSQL("ALTER TABLE pastoraltrips ADD COLUMN departurelongitude TEXT");
			} catch (SQLException e) {
			}
			try {
				db.execSQL("ALTER TABLE pastoraltrips ADD COLUMN destinationlatitude TEXT");
			} catch (SQLException e) {
			}
			try {
				db.execSQL("ALTER TABLE pastoraltrips ADD COLUMN destinationlongitude TEXT");
			} catch (SQLException e) {
			}
		}
	}

}
