package com.lantelio.jintegra;

class ErrorMessages {

    // Each string is decoded once, when the class is initialised.
    static Class resourceClass;
    public static String _1321L = decodeString("");
	public static String _1322L = decodeString("");
	public static String _1323L = decodeString("");
	public static String _1324L = decodeString("");
	public static String _1325L = decodeString("");
	public static String _1326L = decodeString("");
	public static String _1327L = decodeString("");
	public static String _1328L = decodeString("");
	public static String _1329L = decodeString("");
	public static String _1330L = decodeString("");
	public static String _1331L = decodeString("");
	public static String _1332L = decodeString("");
	public static String _1333L = decodeString("");
	public static String _1334L = decodeString("");
	public static String _1335L = decodeString("");
	public static String _1336L = decodeString("");
	public static String _1337L = decodeString("");
	public static String _1338L = decodeString("");
	public static String _1340L = decodeString("");
	public static String _1341L = decodeString("");
	public static String _1342L = decodeString("");
	public static String _1343L = decodeString("");
	public static String _1344L = decodeString("");
	public static String _1345L = decodeString("");
	public static String _1346L = decodeString("");
	public static String _1347L = decodeString("");
	public static String _1348L = decodeString("");
	public static String _1349L = decodeString("");
	public static String _1350L = decodeString("");
	public static String _1351L = decodeString("");
	public static String _1352L = decodeString("");
	public static String _1353L = decodeString("");
	public static String _1354L = decodeString("");
	public static String _1355L = decodeString("");
	public static String _1356L = decodeString("");
	public static String _1357L = decodeString("");
	public static String _1358L = decodeString("");
	public static String _1359L = decodeString("");
	public static String _1360L = decodeString("");
	public static String _1361L = decodeString("");
	public static String _1362L = decodeString("");
	public static String _1363L = decodeString("");
	public static String _1364L = decodeString("");
	public static String _1365L = decodeString("");
	public static String _1366L = decodeString("");
	public static String _1367L = decodeString("");
	public static String _1368L = decodeString("");
	public static String _1369L = decodeString("");
	public static String _1370L = decodeString("");
	public static String _1371L = decodeString("");
	public static String _1372L = decodeString("");
	public static String _1373L = decodeString("");
	public static String _1374L = decodeString("");
	public static String _1375L = decodeString("");
	public static String _1376L = decodeString("");
	public static String _1377L = decodeString("");
	public static String _1378L = decodeString("");
	public static String _1379L = decodeString("");

}
