/*
 * Runs a fixed floating-point workload on a benchmark thread. The constructors only forward their
 * arguments to BaseThread. run splits a total of 2,000,000 loop passes by the inherited thread
 * count, and each pass evaluates a long chain of arithmetic expressions that mix char, short,
 * float and double operands. The char and short inputs stay at 3 for the whole run. The float and
 * double inputs are overwritten inside the body, so each pass starts from the values the previous
 * pass left behind. The second half of the body re-evaluates the first half's expressions in the
 * same order, on the values the first half has just produced.
 */
package com.samsung.cpu.benchmark.thread;

import com.samsung.sdet.benchmarkcommomlib.BaseThread;

/**
 * Declares no fields of its own. All state it reads outside run, such as threads, is inherited
 * from BaseThread, and everything run computes lives in locals confined to the running thread.
 */
public class FloatThread extends BaseThread {

	/**
	 * Hands the thread count to BaseThread unchanged. run later divides the fixed total by the
	 * inherited threads field, so a zero there makes that integer division throw
	 * ArithmeticException before the loop starts.
	 */
	public FloatThread(int threads) {
		super(threads);
	}

	/**
	 * Also forwards cpu to BaseThread. Nothing in this class reads cpu, so whatever it controls is
	 * handled entirely by the superclass.
	 */
	public FloatThread(int threads, int cpu) {
		super(threads, cpu);
	}

	/**
	 * Gets its work from integer division of 2,000,000 by threads and counts n down to zero,
	 * evaluating the full expression chain once per pass. With threads = 4 that is 500000 passes;
	 * with threads = 3 it is 666666, so the integer truncation drops 2 of the total.
	 * Floating-point division by zero here yields Infinity or NaN rather than an exception, so the
	 * loop runs to completion whatever values appear.
	 */
	@Override
	public void run() {
		// The literal 3 is stored as the code unit 3, not the digit character, and promotes to the
		// int 3 in arithmetic. No statement in run assigns these six chars again, so every
		// division by them divides by exactly 3.
		char  temp_char_0 = 3, temp_char_1 = 3, temp_char_2 = 3, temp_char_3 = 3, temp_char_4 = 3, temp_char_5 = 3;
		// Like the chars, these shorts keep the value 3 for the whole method. Expressions such as
		// 47.554958 / temp_short_11 therefore give the same result on every pass.
		short temp_short_6 = 3, temp_short_7 = 3, temp_short_8 = 3, temp_short_9 = 3, temp_short_10 = 3, temp_short_11 = 3;
		// These float seeds start at 3, but temp_float_12 through temp_float_15 are all reassigned
		// inside the loop. Only the first pass sees 3; later passes read whatever the previous
		// pass stored last.
		float temp_float_12= 3, temp_float_13 = 3, temp_float_14= 3, temp_float_15= 3;
		// The double seeds behave the same way. temp_double_16 through temp_double_19 are
		// rewritten in the body, which chains each pass to the one before it.
		double temp_double_16 = 3, temp_double_17= 3, temp_double_18= 3, temp_double_19= 3;
		// The remaining locals have no initializer. The compiler accepts their reads because each
		// one is written earlier in the loop body than its first read in the same pass.
		double temp_double_20;
		double temp_double_21;
		float temp_float_22;
		double temp_double_23;
		float temp_float_24;
		double temp_double_25;
		double temp_double_26;
		float temp_float_27;
		float temp_float_28;
		float temp_float_29;
		float temp_float_30;
		double temp_double_31;
		double temp_double_32;
		float temp_float_33;
		double temp_double_34;
		double temp_double_35;
		float temp_float_36;
		double temp_double_37;
		float temp_float_38;
		double temp_double_39;
		double temp_double_40;
		double temp_double_41;
		double temp_double_42;
		float temp_float_43;
		float temp_float_44;
		float temp_float_45;
		float temp_float_46;
		double temp_double_47;
		float temp_float_48;
		double temp_double_49;
		double temp_double_50;
		double temp_double_51;
		float temp_float_52;
		float temp_float_53;
		double temp_double_54;
		float temp_float_55;
		float temp_float_56;
		double temp_double_57;
		float temp_float_58;
		double temp_double_59;
		float temp_float_60;
		float temp_float_61;
		float temp_float_62;
		float temp_float_63;
		float temp_float_64;
		double temp_double_65;
		float temp_float_66;
		float temp_float_67;
		float temp_float_68;
		float temp_float_69;
		float temp_float_70;
		float temp_float_71;
		double temp_double_72;
		float temp_float_73;
		double temp_double_74;
		double temp_double_75;
		double temp_double_76;
		float temp_float_77;
		float temp_float_78;
		double temp_double_79;
		float temp_float_80;
		float temp_float_81;
		float temp_float_82;
		double temp_double_83;
		float temp_float_84;
		double temp_double_85;
		float temp_float_86;
		double temp_double_87;
		float temp_float_88;
		float temp_float_89;
		double temp_double_90;
		double temp_double_91;
		float temp_float_92;
		double temp_double_93;
		float temp_float_94;
		float temp_float_95;
		double temp_double_96;
		float temp_float_97;
		float temp_float_98;
		double temp_double_99;
		float temp_float_100;
		double temp_double_101;
		float temp_float_102;
		float temp_float_103;
		double temp_double_104;
		double temp_double_105;
		double temp_double_106;
		float temp_float_107;
		double temp_double_108;
		float temp_float_109;
		double temp_double_110;
		double temp_double_111;
		float temp_float_112;
		double temp_double_113;
		double temp_double_114;
		double temp_double_115;
		float temp_float_116;
		double temp_double_117;
		double temp_double_118;
		double temp_double_119;
		double temp_double_120;
		float temp_float_121;
		float temp_float_122;
		float temp_float_123;
		float temp_float_124;
		double temp_double_125;
		float temp_float_126;
		float temp_float_127;
		double temp_double_128;
		float temp_float_129;
		float temp_float_130;
		float temp_float_131;
		double temp_double_132;
		double temp_double_133;
		float temp_float_134;
		float temp_float_135;
		double temp_double_136;
		float temp_float_137;
		double temp_double_138;
		float temp_float_139;
		double temp_double_140;
		double temp_double_141;
		double temp_double_142;
		double temp_double_143;
		double temp_double_144;
		double temp_double_145;
		float temp_float_146;
		float temp_float_147;
		float temp_float_148;
		float temp_float_149;
		double temp_double_150;
		float temp_float_151;
		double temp_double_152;
		double temp_double_153;
		float temp_float_154;
		float temp_float_155;
		double temp_double_156;
		float temp_float_157;
		float temp_float_158;
		double temp_double_159;
		float temp_float_160;
		double temp_double_161;
		float temp_float_162;
		float temp_float_163;
		float temp_float_164;
		float temp_float_165;
		double temp_double_166;
		float temp_float_167;
		float temp_float_168;
		float temp_float_169;
		float temp_float_170;
		float temp_float_171;
		float temp_float_172;
		double temp_double_173;
		double temp_double_174;
		double temp_double_175;
		float temp_float_176;
		float temp_float_177;
		double temp_double_178;
		float temp_float_179;
		float temp_float_180;
		float temp_float_181;
		double temp_double_182;
		float temp_float_183;
		double temp_double_184;
		float temp_float_185;
		double temp_double_186;
		float temp_float_187;
		float temp_float_188;
		double temp_double_189;
		double temp_double_190;
		float temp_float_191;
		double temp_double_192;
		float temp_float_193;
		float temp_float_194;
		double temp_double_195;
		float temp_float_196;
		float temp_float_197;
		double temp_double_198;
		float temp_float_199;
		double temp_double_200;
		float temp_float_201;
		float temp_float_202;
		double temp_double_203;
		double temp_double_204;
		float temp_float_205;
		double temp_double_206;
		float temp_float_207;
		float temp_float_208;
		double temp_double_209;
		double temp_double_210;

		// The total workload is split evenly between the benchmark threads
  		int n = 2000000 / this.threads;

		// Counts down from n. If threads exceeds 2,000,000, or is negative, n starts at zero or
		// below and the body never runs.
		while(n > 0) { 
			// Decrements at the top of the body, so a starting n of 500000 gives exactly 500000
			// passes.
			n--;
			// On the first pass temp_float_12 is the seed 3. On later passes it holds the value
			// assigned near the end of the previous pass, so this result changes from pass to
			// pass.
			temp_double_20 = 20418.901191 * temp_float_12 + 5473.748151;
			// Each char or short operand is promoted to double here because the other operand is a
			// double literal. 93.454773 / temp_char_3 is therefore about 31.15, not a truncated
			// integer quotient.
			temp_double_21 = (4108.217196 + temp_short_8) * 194.326508 - (93.454773 / temp_char_3 + 16023.432857);
			// The (float) cast narrows a double result. Digits beyond float precision are lost,
			// and a magnitude beyond the float range becomes Infinity.
			temp_float_22 = (float) (5099.93798 * temp_short_11 + 12690.566379 + 30047.616587 * temp_double_16 * 79.769051);
			// Reads the temp_double_20 just written on the line above, so these two statements
			// must stay in this order.
			temp_double_23 = (138.642273 + temp_double_20) / 40.911026;
			temp_float_24 = (float) (8233.979158 / temp_float_13 + 25117.782053);
			temp_double_25 = 47.554958 / temp_short_11 + 143.146042;
			// temp_double_19 is a seed that later statements overwrite. This line sees 3 only on
			// the first pass.
			temp_double_26 = (9.994593 - temp_char_5) / 4795.311258 - (5.756613 + temp_double_19) * 97.627602;
			temp_float_27 = (float) (4198.907918 / temp_float_13 - 27.009827);
			// Depends only on the constant short. With temp_short_6 = 3 the value is 48368.684553
			// + 3 - 2226.536186 = 46145.148367 on every pass, then narrowed to float.
			temp_float_28 = (float) (48368.684553 + temp_short_6 - 2226.536186);
			temp_float_29 = (float) (113.946457 * temp_double_17 + 16326.629255 - 13722.517289 / temp_float_15 / 4252.124833);
			temp_float_30 = (float) (10804.041358 + temp_char_0 - 21.045927
					- (75.79892 * temp_double_23 - 197.783356) / (106.856506 - temp_short_7 + 38922.02045));
			temp_double_31 = (2.612232 * temp_double_25 - 18679.551279) * ((14358.803698 + temp_short_10) / 49.574818)
					* (18262.600361 / temp_short_8 / 30599.184658);
			temp_double_32 = 35.127357 * temp_float_13 - 25032.853862 + 76.276405 * temp_float_14 * 35.31427;
			temp_float_33 = (float) ((7159.589774 - temp_float_28 - 4241.654184) / (69.789444 * temp_char_5 - 1772.176884)
					- 18829.371653 / temp_double_32 * 48.88232);
			temp_double_34 = 8.650803 * temp_char_4 + 2.104683 - 25185.611044 * temp_short_7 / 77.933022;
			temp_double_35 = (89.909103 + temp_float_12 - 123.715904) * (26125.764497 - temp_short_11 + 35.572536);
			temp_float_36 = (float) (24099.21613 * temp_short_6 / 13310.693524);
			// temp_double_37 is reused as scratch several times in this pass. Here it is
			// (37650.500518 - 3) / 38235.922417, about 0.9846.
			temp_double_37 = (37650.500518 - temp_short_9) / 38235.922417;
			temp_double_20 = 1761.834741 / temp_double_37 - 193.635635;
			temp_float_38 = (float) ((22150.744235 - temp_char_4) * 197.315735 - (33127.558793 + temp_double_37 - 35.949364));
			temp_double_39 = 58.133785 / temp_char_5 - 63.771713;
			temp_double_40 = 136.558853 - temp_double_32 - 5559.730245;
			temp_double_41 = 1.029473 / temp_double_20 + 33105.823485;
			temp_double_42 = 68.666756 * temp_char_4 / 8218.261812;
			temp_double_37 = 51437.114242 * temp_char_0 - 1601.438608;
			temp_float_43 = (float) ((68.522255 + temp_char_2) * 15.285766
					- (4030.62431 - temp_short_8) * 18988.01471 / (184.075668 - temp_float_27 - 23389.668645));
			temp_float_44 = (float) (181.591919 + temp_float_36 - 28776.802396 + (10.441273 + temp_short_8) / 166.918806);
			temp_float_45 = (float) ((27697.070857 - temp_float_14) * 127.001762 + (17.534094 * temp_float_36 + 6.957544));
			temp_float_46 = (float) (10376.842995 / temp_double_18 * 12466.768875 - (56811.358389 + temp_char_2) / 10765.092566);
			temp_double_47 = 1543.92302 + temp_double_20 - 53893.684682;
			temp_float_48 = (float) ((4341.764085 * temp_double_18 + 26.822968) * ((9398.142303 - temp_double_32) * 6.715963));
			temp_float_13 = (float) (7123.48018 / temp_char_2 / 814.663892);
			temp_double_49 = 16.573555 * temp_short_9 / 9.235037 + 59.747608 * temp_short_7 * 437.991662;
			temp_double_50 = 8283.177201 * temp_char_3 * 94.187645;
			temp_double_51 = 13.882199 / temp_double_32 / 11411.546237;
			temp_float_52 = (float) ((58.233791 - temp_double_37) / 14212.329292);
			// A zero numerator gives a signed zero whenever temp_float_38 is nonzero and not NaN,
			// and NaN when temp_float_38 is zero or NaN.
			temp_float_53 = (float) (0.0 / temp_float_38 / 11.432597);
			temp_float_14 = (float) ((5775.80393 + temp_char_3) / 37.644226 * (10607.947277 * temp_char_1 * 20190.822077));
			temp_double_23 = (110.689011 - temp_short_8) * 41436.59615 * (11682.848266 - temp_char_5 - 40715.519)
					/ (60273.190873 / temp_float_14 / 151.692078);
			temp_double_54 = (41.071678 - temp_float_14) * 182.184891;
			temp_double_20 = (36368.134 * temp_double_25 + 2967.519012) * ((2059.326118 - temp_float_14) / 27.426394);
			temp_float_55 = (float) (15.559315 * temp_double_20 / 19923.424613);
			temp_float_56 = (float) (14882.87592 * temp_char_1 / 184.113342);
			temp_float_36 = (float) ((10529.614739 * temp_short_8 + 15.135702) * ((8752.920618 + temp_double_25) * 155.544098)
					/ (90.605736 + temp_short_11 + 863.982743));
			temp_double_57 = 25744.238075 / temp_short_11 / 54.761929;
			temp_float_58 = (float) (153.670685 / temp_short_11 / 7.396412);
			temp_double_59 = 5180.655649 - temp_double_32 - 1827.44031;
			temp_double_17 = 825.408687 + temp_char_5 + 23197.5006;
			temp_float_60 = (float) ((11890.160921 - temp_double_25) * 1832.307739);
			temp_float_61 = (float) (11668.803724 / temp_float_29 * 1889.603175);
			temp_float_62 = (float) ((60.401538 + temp_short_8 + 183.459854) / (0.120103 - temp_double_37 + 41.104027));
			temp_float_63 = (float) (5234.75519 * temp_char_5 + 77.954552);
			temp_double_19 = 23.072891 * temp_char_3 + 13261.47122 + 19707.461475 * temp_char_0 / 6847.459299;
			temp_float_64 = (float) ((176.865952 + temp_double_19) * 5690.490696);
			temp_double_19 = 113.498772 / temp_char_0 * 15.394147;
			temp_double_65 = 25.644146 - temp_short_11 + 3.524417;
			temp_float_66 = (float) (51.760769 * temp_double_17 * 139.021545);
			temp_float_67 = (float) ((6.572179 + temp_char_2) * 130.099341 - (3893.916423 + temp_float_14 - 10703.654556));
			temp_float_68 = (float) ((51.706509 + temp_char_5) / 18.816257);
			temp_double_18 = 12.48097 / temp_short_11 + 10583.350989 + (10334.211721 + temp_double_51 + 32512.205663);
			temp_float_14 = (float) ((160.045959 - temp_short_10) / 5438.171451);
			temp_float_69 = (float) (32013.829859 + temp_char_1 - 2762.512869 - 3902.075803 * temp_float_36 * 65.981895);
			temp_float_28 = (float) (599.141939 * temp_float_13 * 857.947765);
			temp_float_70 = (float) (30.310814 * temp_char_0 * 744.685162);
			temp_float_71 = (float) (65.634323 + temp_double_23 + 11596.275977);
			temp_float_38 = (float) ((94.451424 + temp_double_20) / 16354.382961);
			temp_double_72 = 58294.107075 * temp_short_9 - 4.096771;
			temp_float_73 = (float) ((23014.773179 - temp_float_62) / 10384.391802 + (37.817844 - temp_double_19 + 4807.451698));
			temp_double_74 = (14717.181525 - temp_double_25) / 12.475045;
			temp_double_75 = (4.013177 - temp_float_14) / 3051.869121 - (172.294601 - temp_char_2 - 8458.366644)
					- 12693.868122 * temp_float_38 / 28269.233042;
			temp_float_13 = (float) (80.432526 * temp_float_36 + 29352.445013);
			temp_double_76 = 100.264145 / temp_float_28 + 40.902168;
			temp_float_77 = (float) (78.256454 / temp_char_4 - 3223.375499
					+ (42531.387119 * temp_short_6 - 16141.472327) * (19.908514 * temp_float_13 - 113.078918));
			temp_float_78 = (float) (12.333705 / temp_char_3 / 153.782028);
			temp_double_79 = 56.737827 / temp_short_7 / 9705.050609;
			temp_float_80 = (float) (6224.464104 * temp_char_4 + 7160.913087);
			temp_float_81 = (float) (1277.287813 + temp_char_1 + 153.452957);
			temp_float_82 = (float) (61.014446 * temp_char_2 * 122.009666);
			temp_double_37 = (6063.578446 + temp_char_2) * 17.434675 / (10.06507 / temp_short_6 - 33.647549) + (22009.919115 - temp_double_18 + 80.710007);
			temp_float_13 = (float) ((4110.53305 - temp_short_11) * 59.555603);
			temp_double_83 = 28591.733644 / temp_char_3 + 181.136658;
			temp_double_16 = 38.87986 + temp_double_37 + 138.546799 - (14.991945 + temp_char_2) / 6241.84881;
			temp_float_62 = (float) (23.09691 / temp_float_73 + 30828.500045 - (32606.306959 / temp_char_3 - 52.793484)
					- (193.939117 / temp_short_8 - 29551.704195));
			temp_float_12 = (float) ((24398.68203 * temp_double_18 - 50.714584) * (81.454475 + temp_short_9 + 17.648239));
			temp_float_14 = (float) ((39115.054599 + temp_char_4) * 2305.631787 - (24440.755562 - temp_float_12) * 5708.14489);
			temp_float_84 = (float) (85.119751 / temp_float_13 - 11.735232 + (36179.671558 + temp_short_11 + 10388.331905));
			temp_float_38 = (float) (463.845494 * temp_double_51 - 11939.129473);
			temp_double_85 = (45.220238 - temp_float_62) * 10993.269309 / ((2560.088093 - temp_double_51) / 4393.752108);
			temp_float_86 = (float) ((94.588371 - temp_short_11) * 142.96907);
			temp_double_37 = 5998.137654 * temp_char_4 - 181.304031;
			temp_double_87 = 20022.856351 + temp_float_29 + 20.256443 + (50.34444 + temp_short_7) * 29503.765088 * (16.59029 + temp_short_7 - 32.492172);
			temp_double_18 = 1319.419481 / temp_double_37 / 118.978149;
			// Multiplies temp_float_12 by two large constants and a sum near 52000. If the product
			// exceeds the float range, the cast stores Infinity.
			temp_float_13 = (float) (169.50618 * temp_float_12 * 2771.110326 * (42047.929629 + temp_float_73 + 9913.466056));
			temp_float_88 = (float) (14.45974 / temp_short_10 * 64.868195);
			temp_double_19 = (1720.283133 / temp_char_3 - 22536.906217) * (21755.214649 * temp_short_8 * 124.815994);
			temp_float_89 = (float) (16.194387 / temp_float_38 - 2082.394194);
			temp_double_90 = 114.083748 + temp_double_25 - 5.687811;
			temp_double_91 = 768.517775 / temp_short_9 - 7107.107981 - (9177.464152 + temp_double_16 + 176.39006);
			temp_float_29 = (float) ((10.287166 - temp_char_0) * 0.983122);
			temp_float_92 = (float) (1740.227937 * temp_short_6 * 5609.400685 / (39.53524 * temp_float_38 / 10.08237));
			temp_double_93 = 18887.667108 * temp_double_19 * 34195.563639;
			temp_double_20 = 42487.043632 / temp_char_5 + 645.091198;
			temp_float_94 = (float) (48.658165 - temp_char_1 - 100.513802);
			temp_double_37 = 36477.542852 * temp_float_14 - 118.919975;
			temp_double_51 = 29.64534 * temp_float_36 / 1341.096311;
			temp_float_95 = (float) ((43383.669021 + temp_double_18) * 12208.756549);
			temp_float_36 = (float) (16.49415 / temp_double_20 * 27.363934);
			temp_double_96 = 124.303833 / temp_char_3 * 41707.603424 - 19983.043771 / temp_char_2 * 1.230554;
			temp_float_97 = (float) ((17194.473237 / temp_float_95 - 5446.46061) / ((12832.501318 + temp_short_8) * 895.310357));
			temp_float_98 = (float) (1984.58562 / temp_double_17 + 88.794487);
			temp_float_73 = (float) (16.155401 * temp_char_3 - 6.281626);
			temp_double_99 = 7.448071 - temp_short_6 - 119.122879 - (17608.931312 - temp_short_9) / 80.769363;
			temp_double_32 = 364.748482 / temp_short_8 + 46.468754;
			temp_float_100 = (float) ((62.415241 - temp_float_13) / 32.478447);
			temp_double_101 = 4816.787536 / temp_char_4 * 26011.90597 + (20599.196231 - temp_double_25 + 16857.768603);
			temp_float_102 = (float) (35306.471564 / temp_char_5 / 5.433109);
			temp_float_103 = (float) (16969.155223 * temp_double_51 / 10.652371 + 216.164551 / temp_float_29 * 0.380389);
			temp_double_18 = 3163.617972 - temp_char_4 - 57.021019 - (18120.354294 / temp_double_20 + 40131.813437);
			temp_float_15 = (float) (21.348913 / temp_char_0 / 317.965184 / (45.907726 * temp_char_2 / 56.92503)
					* (16391.706477 * temp_float_73 + 5.336584));
			temp_double_104 = 114.002335 * temp_short_8 / 6545.132823;
			temp_double_105 = (22566.115089 / temp_short_10 + 5683.868896) / (31.488878 * temp_double_17 + 111.91127);
			temp_float_14 = (float) (12.86218 * temp_double_74 * 8339.742741);
			temp_double_106 = 104.012642 / temp_double_17 - 35164.377725;
			temp_double_51 = 4683.910007 - temp_short_10 - 42086.315203;
			temp_float_107 = (float) (157.907776 * temp_double_32 / 131.231476 / (28844.520081 / temp_short_8 - 75.677956));
			temp_double_19 = 9137.063672 / temp_double_18 - 6154.647748
					+ (151.254654 + temp_short_8 - 1563.762103) * (16495.003442 - temp_double_37 - 77.265945);
			temp_float_12 = (float) (16825.968433 / temp_double_37 / 22961.991455);
			temp_double_108 = 14291.64377 / temp_short_6 * 65.53228;
			temp_float_28 = (float) (27.722818 + temp_char_0 + 56.875671);
			temp_float_109 = (float) (8.585238 / temp_short_10 * 2431.203194);
			temp_double_18 = 29416.564376 * temp_double_104 / 9760.359884 * (16247.744073 / temp_short_9 * 27381.985666);
			temp_double_110 = 26390.67164 + temp_short_6 - 76.851807;
			temp_double_74 = 4988.079615 - temp_short_6 - 12.757154;
			temp_float_73 = (float) (124.129227 + temp_char_5 + 32126.405634);
			temp_double_19 = (116.944237 - temp_double_19) * 20.028362 - (16.670496 * temp_short_10 + 25.094208);
			temp_double_111 = 25.981937 / temp_float_14 * 1004.308823 - (8303.425263 + temp_double_74) / 13.822798;
			temp_double_25 = (1401.116063 + temp_double_23) / 19100.985003;
			temp_float_112 = (float) (44.47126 / temp_float_15 / 979.491522);
			temp_float_27 = (float) ((6455.244454 / temp_float_73 + 80.772903) * (12400.653082 - temp_float_36 + 2746.86781)
					- (115.211205 + temp_char_1 - 1259.470077));
			temp_float_29 = (float) (8538.693963 - temp_short_11 + 39803.040883 + (136.114166 / temp_double_32 + 0.019386)
					+ (10.863173 - temp_double_19 - 113.403465));
			temp_double_113 = 15.38966 / temp_double_25 - 38.022224;
			temp_double_114 = 41.217628 / temp_double_18 * 44053.197689 + (85.063942 * temp_short_9 + 29036.323438);
			temp_double_115 = (61599.806237 * temp_float_14 - 14834.253781) / ((30.990746 - temp_double_17) * 35276.681008)
					/ (3369.280711 / temp_float_29 * 60.373428);
			temp_float_116 = (float) (23954.004493 * temp_float_28 / 2.899632 / ((69.187355 + temp_short_10) * 116.307137)
					* (8547.605394 - temp_float_62 - 143.304016));
			temp_double_117 = (3.799677 + temp_short_9) / 17.399374;
			temp_double_118 = 1684.027659 + temp_float_14 - 29.682011;
			temp_double_119 = 5.068184 - temp_char_1 + 16.190695;
			temp_double_120 = (110.324432 - temp_char_4) * 37982.350196;
			temp_float_73 = (float) ((4070.603459 - temp_char_3) / 51649.846205);
			temp_float_121 = (float) (82.434685 - temp_char_5 + 8370.516282);
			temp_float_122 = (float) ((25.651936 - temp_char_2) / 37.51656 + (94.986626 * temp_short_8 - 4.383437));
			temp_float_95 = (float) (36.392811 / temp_double_51 / 13.209203 / ((17511.100199 + temp_float_27) * 177.677048));
			temp_float_14 = (float) ((11660.841777 + temp_short_7) / 33258.562767);
			temp_float_123 = (float) ((14926.11356 - temp_char_4) / 65.899628);
			temp_float_124 = (float) ((1315.220683 + temp_float_12) * 77.334384 / (42.878704 - temp_short_9 - 3320.788593));
			temp_double_125 = (137.921677 - temp_short_8) / 121.355629;
			temp_float_126 = (float) ((927.444764 + temp_float_14) / 56.671719);
			temp_float_127 = (float) (33386.231323 - temp_char_3 + 36.831627);
			temp_double_128 = 147.816879 * temp_short_10 - 9278.837284;
			temp_float_13 = (float) ((8468.783162 - temp_char_2) * 20148.287443);
			temp_float_129 = (float) (33.336212 * temp_short_8 * 58.799236 * (111.508522 / temp_char_5 + 15.43587));
			temp_float_15 = (float) (43660.485965 - temp_char_2 + 1489.611378);
			temp_double_16 = (26754.56822 + temp_float_12) / 13223.304791;
			temp_float_130 = (float) ((104.224297 - temp_double_18) / 15.745613 * (27.436728 - temp_float_62 - 150.333008)
					- (77.50872 - temp_float_14 + 30123.29207));
			temp_float_62 = (float) ((19.925451 + temp_double_32 - 55.186165) / ((39.934948 + temp_float_62) / 6526.076586)
					- (34.815704 + temp_float_95) / 110.005104);
			temp_float_131 = (float) ((0.711064 + temp_float_73) * 24087.443865);
			temp_double_17 = (198.579147 + temp_float_62) * 156.974213;
			temp_double_132 = 138.09436 + temp_float_62 + 8.061575;
			temp_double_20 = 20418.901191 * temp_float_12 + 5473.748151;
			temp_double_133 = (4108.217196 + temp_short_8) * 194.326508 - (93.454773 / temp_char_3 + 16023.432857);
			temp_float_134 = (float) (5099.93798 * temp_short_11 + 12690.566379 + 30047.616587 * temp_double_16 * 79.769051);
			temp_double_23 = (138.642273 + temp_double_20) / 40.911026;
			temp_float_135 = (float) (8233.979158 / temp_float_13 + 25117.782053);
			temp_double_25 = 47.554958 / temp_short_11 + 143.146042;
			temp_double_136 = (9.994593 - temp_char_5) / 4795.311258 - (5.756613 + temp_double_19) * 97.627602;
			temp_float_27 = (float) (4198.907918 / temp_float_13 - 27.009827);
			temp_float_28 = (float) (48368.684553 + temp_short_6 - 2226.536186);
			temp_float_29 = (float) (113.946457 * temp_double_17 + 16326.629255 - 13722.517289 / temp_float_15 / 4252.124833);
			temp_float_137 = (float) (10804.041358 + temp_char_0 - 21.045927
					- (75.79892 * temp_double_23 - 197.783356) / (106.856506 - temp_short_7 + 38922.02045));
			temp_double_138 = (2.612232 * temp_double_25 - 18679.551279) * ((14358.803698 + temp_short_10) / 49.574818)
					* (18262.600361 / temp_short_8 / 30599.184658);
			temp_double_32 = 35.127357 * temp_float_13 - 25032.853862 + 76.276405 * temp_float_14 * 35.31427;
			temp_float_139 = (float) ((7159.589774 - temp_float_28 - 4241.654184) / (69.789444 * temp_char_5 - 1772.176884)
					- 18829.371653 / temp_double_32 * 48.88232);
			temp_double_140 = 8.650803 * temp_char_4 + 2.104683 - 25185.611044 * temp_short_7 / 77.933022;
			temp_double_141 = (89.909103 + temp_float_12 - 123.715904) * (26125.764497 - temp_short_11 + 35.572536);
			temp_float_36 = (float) (24099.21613 * temp_short_6 / 13310.693524);
			temp_double_37 = (37650.500518 - temp_short_9) / 38235.922417;
			temp_double_20 = 1761.834741 / temp_double_37 - 193.635635;
			temp_float_38 = (float) ((22150.744235 - temp_char_4) * 197.315735 - (33127.558793 + temp_double_37 - 35.949364));
			temp_double_142 = 58.133785 / temp_char_5 - 63.771713;
			temp_double_143 = 136.558853 - temp_double_32 - 5559.730245;
			temp_double_144 = 1.029473 / temp_double_20 + 33105.823485;
			temp_double_145 = 68.666756 * temp_char_4 / 8218.261812;
			temp_double_37 = 51437.114242 * temp_char_0 - 1601.438608;
			temp_float_146 = (float) ((68.522255 + temp_char_2) * 15.285766
					- (4030.62431 - temp_short_8) * 18988.01471 / (184.075668 - temp_float_27 - 23389.668645));
			temp_float_147 = (float) (181.591919 + temp_float_36 - 28776.802396 + (10.441273 + temp_short_8) / 166.918806);
			temp_float_148 = (float) ((27697.070857 - temp_float_14) * 127.001762 + (17.534094 * temp_float_36 + 6.957544));
			temp_float_149 = (float) (10376.842995 / temp_double_18 * 12466.768875 - (56811.358389 + temp_char_2) / 10765.092566);
			temp_double_150 = 1543.92302 + temp_double_20 - 53893.684682;
			temp_float_151 = (float) ((4341.764085 * temp_double_18 + 26.822968) * ((9398.142303 - temp_double_32) * 6.715963));
			temp_float_13 = (float) (7123.48018 / temp_char_2 / 814.663892);
			temp_double_152 = 16.573555 * temp_short_9 / 9.235037 + 59.747608 * temp_short_7 * 437.991662;
			temp_double_153 = 8283.177201 * temp_char_3 * 94.187645;
			temp_double_51 = 13.882199 / temp_double_32 / 11411.546237;
			temp_float_154 = (float) ((58.233791 - temp_double_37) / 14212.329292);
			temp_float_155 = (float) (0.0 / temp_float_38 / 11.432597);
			temp_float_14 = (float) ((5775.80393 + temp_char_3) / 37.644226 * (10607.947277 * temp_char_1 * 20190.822077));
			temp_double_23 = (110.689011 - temp_short_8) * 41436.59615 * (11682.848266 - temp_char_5 - 40715.519)
					/ (60273.190873 / temp_float_14 / 151.692078);
			temp_double_156 = (41.071678 - temp_float_14) * 182.184891;
			temp_double_20 = (36368.134 * temp_double_25 + 2967.519012) * ((2059.326118 - temp_float_14) / 27.426394);
			temp_float_157 = (float) (15.559315 * temp_double_20 / 19923.424613);
			temp_float_158 = (float) (14882.87592 * temp_char_1 / 184.113342);
			temp_float_36 = (float) ((10529.614739 * temp_short_8 + 15.135702) * ((8752.920618 + temp_double_25) * 155.544098)
					/ (90.605736 + temp_short_11 + 863.982743));
			temp_double_159 = 25744.238075 / temp_short_11 / 54.761929;
			temp_float_160 = (float) (153.670685 / temp_short_11 / 7.396412);
			temp_double_161 = 5180.655649 - temp_double_32 - 1827.44031;
			// Stores 24025.909287 again. No later statement in the body writes temp_double_17, so
			// the next pass starts with this value.
			temp_double_17 = 825.408687 + temp_char_5 + 23197.5006;
			temp_float_162 = (float) ((11890.160921 - temp_double_25) * 1832.307739);
			temp_float_163 = (float) (11668.803724 / temp_float_29 * 1889.603175);
			temp_float_62 = (float) ((60.401538 + temp_short_8 + 183.459854) / (0.120103 - temp_double_37 + 41.104027));
			temp_float_164 = (float) (5234.75519 * temp_char_5 + 77.954552);
			temp_double_19 = 23.072891 * temp_char_3 + 13261.47122 + 19707.461475 * temp_char_0 / 6847.459299;
			temp_float_165 = (float) ((176.865952 + temp_double_19) * 5690.490696);
			temp_double_19 = 113.498772 / temp_char_0 * 15.394147;
			temp_double_166 = 25.644146 - temp_short_11 + 3.524417;
			temp_float_167 = (float) (51.760769 * temp_double_17 * 139.021545);
			temp_float_168 = (float) ((6.572179 + temp_char_2) * 130.099341 - (3893.916423 + temp_float_14 - 10703.654556));
			temp_float_169 = (float) ((51.706509 + temp_char_5) / 18.816257);
			temp_double_18 = 12.48097 / temp_short_11 + 10583.350989 + (10334.211721 + temp_double_51 + 32512.205663);
			temp_float_14 = (float) ((160.045959 - temp_short_10) / 5438.171451);
			temp_float_170 = (float) (32013.829859 + temp_char_1 - 2762.512869 - 3902.075803 * temp_float_36 * 65.981895);
			temp_float_28 = (float) (599.141939 * temp_float_13 * 857.947765);
			temp_float_171 = (float) (30.310814 * temp_char_0 * 744.685162);
			temp_float_172 = (float) (65.634323 + temp_double_23 + 11596.275977);
			temp_float_38 = (float) ((94.451424 + temp_double_20) / 16354.382961);
			temp_double_173 = 58294.107075 * temp_short_9 - 4.096771;
			temp_float_73 = (float) ((23014.773179 - temp_float_62) / 10384.391802 + (37.817844 - temp_double_19 + 4807.451698));
			temp_double_74 = (14717.181525 - temp_double_25) / 12.475045;
			temp_double_174 = (4.013177 - temp_float_14) / 3051.869121 - (172.294601 - temp_char_2 - 8458.366644)
					- 12693.868122 * temp_float_38 / 28269.233042;
			temp_float_13 = (float) (80.432526 * temp_float_36 + 29352.445013);
			temp_double_175 = 100.264145 / temp_float_28 + 40.902168;
			temp_float_176 = (float) (78.256454 / temp_char_4 - 3223.375499
					+ (42531.387119 * temp_short_6 - 16141.472327) * (19.908514 * temp_float_13 - 113.078918));
			temp_float_177 = (float) (12.333705 / temp_char_3 / 153.782028);
			temp_double_178 = 56.737827 / temp_short_7 / 9705.050609;
			temp_float_179 = (float) (6224.464104 * temp_char_4 + 7160.913087);
			temp_float_180 = (float) (1277.287813 + temp_char_1 + 153.452957);
			temp_float_181 = (float) (61.014446 * temp_char_2 * 122.009666);
			temp_double_37 = (6063.578446 + temp_char_2) * 17.434675 / (10.06507 / temp_short_6 - 33.647549) + (22009.919115 - temp_double_18 + 80.710007);
			temp_float_13 = (float) ((4110.53305 - temp_short_11) * 59.555603);
			temp_double_182 = 28591.733644 / temp_char_3 + 181.136658;
			temp_double_16 = 38.87986 + temp_double_37 + 138.546799 - (14.991945 + temp_char_2) / 6241.84881;
			temp_float_62 = (float) (23.09691 / temp_float_73 + 30828.500045 - (32606.306959 / temp_char_3 - 52.793484)
					- (193.939117 / temp_short_8 - 29551.704195));
			temp_float_12 = (float) ((24398.68203 * temp_double_18 - 50.714584) * (81.454475 + temp_short_9 + 17.648239));
			temp_float_14 = (float) ((39115.054599 + temp_char_4) * 2305.631787 - (24440.755562 - temp_float_12) * 5708.14489);
			temp_float_183 = (float) (85.119751 / temp_float_13 - 11.735232 + (36179.671558 + temp_short_11 + 10388.331905));
			temp_float_38 = (float) (463.845494 * temp_double_51 - 11939.129473);
			temp_double_184 = (45.220238 - temp_float_62) * 10993.269309 / ((2560.088093 - temp_double_51) / 4393.752108);
			temp_float_185 = (float) ((94.588371 - temp_short_11) * 142.96907);
			temp_double_37 = 5998.137654 * temp_char_4 - 181.304031;
			temp_double_186 = 20022.856351 + temp_float_29 + 20.256443 + (50.34444 + temp_short_7) * 29503.765088 * (16.59029 + temp_short_7 - 32.492172);
			temp_double_18 = 1319.419481 / temp_double_37 / 118.978149;
			temp_float_13 = (float) (169.50618 * temp_float_12 * 2771.110326 * (42047.929629 + temp_float_73 + 9913.466056));
			temp_float_187 = (float) (14.45974 / temp_short_10 * 64.868195);
			temp_double_19 = (1720.283133 / temp_char_3 - 22536.906217) * (21755.214649 * temp_short_8 * 124.815994);
			temp_float_188 = (float) (16.194387 / temp_float_38 - 2082.394194);
			temp_double_189 = 114.083748 + temp_double_25 - 5.687811;
			temp_double_190 = 768.517775 / temp_short_9 - 7107.107981 - (9177.464152 + temp_double_16 + 176.39006);
			temp_float_29 = (float) ((10.287166 - temp_char_0) * 0.983122);
			temp_float_191 = (float) (1740.227937 * temp_short_6 * 5609.400685 / (39.53524 * temp_float_38 / 10.08237));
			temp_double_192 = 18887.667108 * temp_double_19 * 34195.563639;
			temp_double_20 = 42487.043632 / temp_char_5 + 645.091198;
			temp_float_193 = (float) (48.658165 - temp_char_1 - 100.513802);
			temp_double_37 = 36477.542852 * temp_float_14 - 118.919975;
			temp_double_51 = 29.64534 * temp_float_36 / 1341.096311;
			temp_float_95 = (float) ((43383.669021 + temp_double_18) * 12208.756549);
			temp_float_194 = (float) (16.49415 / temp_double_20 * 27.363934);
			temp_double_195 = 124.303833 / temp_char_3 * 41707.603424 - 19983.043771 / temp_char_2 * 1.230554;
			temp_float_196 = (float) ((17194.473237 / temp_float_95 - 5446.46061) / ((12832.501318 + temp_short_8) * 895.310357));
			temp_float_197 = (float) (1984.58562 / temp_double_17 + 88.794487);
			temp_float_73 = (float) (16.155401 * temp_char_3 - 6.281626);
			temp_double_198 = 7.448071 - temp_short_6 - 119.122879 - (17608.931312 - temp_short_9) / 80.769363;
			temp_double_32 = 364.748482 / temp_short_8 + 46.468754;
			temp_float_199 = (float) ((62.415241 - temp_float_13) / 32.478447);
			temp_double_200 = 4816.787536 / temp_char_4 * 26011.90597 + (20599.196231 - temp_double_25 + 16857.768603);
			temp_float_201 = (float) (35306.471564 / temp_char_5 / 5.433109);
			temp_float_202 = (float) (16969.155223 * temp_double_51 / 10.652371 + 216.164551 / temp_float_29 * 0.380389);
			temp_double_18 = 3163.617972 - temp_char_4 - 57.021019 - (18120.354294 / temp_double_20 + 40131.813437);
			temp_float_15 = (float) (21.348913 / temp_char_0 / 317.965184 / (45.907726 * temp_char_2 / 56.92503)
					* (16391.706477 * temp_float_73 + 5.336584));
			temp_double_104 = 114.002335 * temp_short_8 / 6545.132823;
			temp_double_16 = (22566.115089 / temp_short_10 + 5683.868896) / (31.488878 * temp_double_17 + 111.91127);
			temp_float_14 = (float) (12.86218 * temp_double_74 * 8339.742741);
			temp_double_203 = 104.012642 / temp_double_17 - 35164.377725;
			temp_double_204 = 4683.910007 - temp_short_10 - 42086.315203;
			temp_float_205 = (float) (157.907776 * temp_double_32 / 131.231476 / (28844.520081 / temp_short_8 - 75.677956));
			temp_double_19 = 9137.063672 / temp_double_18 - 6154.647748
					+ (151.254654 + temp_short_8 - 1563.762103) * (16495.003442 - temp_double_37 - 77.265945);
			temp_float_12 = (float) (16825.968433 / temp_double_37 / 22961.991455);
			temp_double_206 = 14291.64377 / temp_short_6 * 65.53228;
			temp_float_207 = (float) (27.722818 + temp_char_0 + 56.875671);
			temp_float_208 = (float) (8.585238 / temp_short_10 * 2431.203194);
			temp_double_18 = 29416.564376 * temp_double_104 / 9760.359884 * (16247.744073 / temp_short_9 * 27381.985666);
			temp_double_209 = 26390.67164 + temp_short_6 - 76.851807;
			// Ends the pass. Every seed except the constant chars and shorts now holds a value
			// that the next pass's first statements read.
			temp_double_210 = 4988.079615 - temp_short_6 - 12.757154;
		}
	}
}
