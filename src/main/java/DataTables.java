/**
 * Holds game data as static arrays shared across the program. Some tables are filled in with
 * literals here; the rest have no initializer and stay null until assigned, so code reading them
 * depends on that assignment happening first.
 */
public final class DataTables {
	/**
	 * Sixteen rows of ten ints: the first six rows use every column, while each later row has zero
	 * in every odd-indexed column.
	 */
	static int[][] statsTable = {
      { 72, 15, 30,  3,  8, 2,  1, 3,  2, 2 },
      { 80, 15, 30,  3,  6, 2,  5, 3,  6, 3 },
      { 80, 25, 30,  4,  2, 2, 16, 3,  0, 3 },
      { 80, 55, 30,  7, 15, 1, 22, 4,-20, 3 },
      {660, 60, 70,  6, 15, 1, 28, 5,-30, 3 },
      {-1710,140,-50,9, 15, 0, 25, 6,-40, 3 },
      { 400,  0, 53,  0, 18, 0, 250,   0,  50,   0 },
      { 2000,   0, 160,   0, 38, 0,  450,  0, 150,   0 },
      { 4000,   0, 220,   0, 38, 0,  600,  0, 180,  0 },
      {16000,   0, 450, 0, 50, 0, 4000, 0,  600,  0 },
      { 10000,   0, 500, 0, 62, 0, 2200, 0, 450,   0 },
      { 24000,   0, 750, 0, 62, 0, 8000, 0, 550,   0 },
      { 60000,   0, 1000, 0, 70, 0, 12200, 0, 800, 0 },
      { 80000,   0, 1300, 0, 73, 0, 16000, 0, 1000, 0 },
      { 75000,   0, 1600, 0, 73, 0, 20000, 0, 1200, 0 },
      {200000,0, 1800, 0, 73, 0, 30000, 0, 1000, 0 }
	};

	/**
	 * final fixes only the array reference, so element values can still be changed.
	 */
	static final byte[][] typeTable = {
	  { 55, 20, 8, 4, 5, 1, 0 },
      { 45, 35, 5, 3, 5, 1, 0 },
      { 45, 25, 7, 3, 5, 2, 0 }
	};

	static short[][] modifierTable = {
		{ 650, 615,  28, 28, 19, 13, 200,  30 },
	    { 635, 650,  18, 19,  7, 15, 200,  30 },
	    { 660, 605,  14, 18, 23,  8, 200,  30 }
	};

	/**
	 * Three entries, the same count as the rows of typeTable, modifierTable and indexTable.
	 */
	static final String[] labels = { "亚克", "艾琳", "罗迪" };

	/**
	 * Each innermost array holds a single byte.
	 */
	static final byte[][][] indexTable = {
		{ { 0 }, { 4 }, { 5 }, { 6 } },
		{ { 1 }, { 4 }, { 5 }, { 6 } },
		{ { 3 }, { 4 }, { 5 }, { 6 } }
	};

	static byte[][][] spriteModules;

	static byte[][][] spriteFrames;

	static byte[][][][] spriteAnimations;

	static byte[][][] tierTable;

	static byte[][][] bonusTable;

	static byte[][][] growthTable;

	static byte[][][] baseTable;

	static byte[][][] capTable;

	static byte[][][] limitTable;

	static byte[][] byteRowTable;

	static short[][] shortTable;

	static byte[][][] effectModules;

	static byte[][][] effectFrames;

	static byte[][][][] effectAnimations;

	static String[][] taskTable;
}
