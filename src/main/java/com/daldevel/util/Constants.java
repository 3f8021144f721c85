/*
 * Static lookup tables that turn numeric category, package and analytic ids, exam names and
 * action-type strings into Android drawable and color resource ids, alongside shared id constants
 * and fixed configuration strings. The int constants near the top are category ids: getImagebyId
 * and getDefaultImagebyId switch on them, and getCategoryIdByPackageId converts a package id into
 * one of them first. Several image choices read the static flag MainActivity.isFullPurchace at
 * call time, so the same input can yield a different drawable before and after that flag changes.
 * The exam-name lookups compare against localized strings fetched through the passed Context, so
 * they need a usable Context and a non-null name.
 */
package com.daldevel.util;

import android.content.Context;

import com.daldevel.ActionActivity;
import com.daldevel.R;
import com.daldevel.section_course_flow.view.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every member is static and no instance state exists, so callers reach everything through the
 * class name and values are shared process-wide.
 */
public class Constants {
	
		/**
		 * Each declaration here pairs two unrelated constants. ID_INTRO_TO_LSATMAX is category 0,
		 * a case in both image switches and a member of freeSubcategories. ID_FREE_SEC_1 is 300,
		 * which is a case in neither switch, so getImagebyId(300) falls to its default d0.
		 */
		public static final  int ID_INTRO_TO_LSATMAX = 0,ID_FREE_SEC_1 = 300;
		/**
		 * ID_INTRO_TO_LOGICAL_REASONING (3) is what getCategoryIdByPackageId returns for package
		 * 2. ID_FREE_SEC_4 is 400, but package 400 maps to ID_ARG_EVAL (18); package, category and
		 * analytic ids are separate number spaces even where values coincide.
		 */
		public static final  int ID_INTRO_TO_LOGICAL_REASONING = 3,ID_FREE_SEC_4 = 400;
		/**
		 * Category 80 is a free subcategory. In getImagebyAnalyticID the same number 80 selects
		 * the main-point icon, so never pass a category id to that method.
		 */
		public static final  int ID_INTRO_TO_READING_COMP = 80;
		/**
		 * Package 620 maps to this category (600) in getCategoryIdByPackageId, while package 600
		 * maps to ID_COMPARATIVE_PASSAGE (402). The number a package id carries does not predict
		 * its category id.
		 */
		public static final  int ID_WRITING_SECTION = 600;

	/**
	 * ID_TIMING (82) is a free subcategory whose icon depends on the purchase flag in
	 * getDefaultImagebyId. ID_FREE_SEC_2 is 1, unrelated to it.
	 */
	public static final  int ID_TIMING = 82,ID_FREE_SEC_2 = 1;//timing
	public static final  int ID_FREE_SEC_3 = 2;
	/**
	 * Every value in this group is a case label in getImagebyId. A new constant that repeats one
	 * of these values and is added as a case there would be a duplicate label and would stop that
	 * switch from compiling.
	 */
	public static final  int
            ID_COMPARATIVE_PASSAGE=402,
			ID_SOLITARY_PASSAGE=401,
			ID_JUNE_2007_LSAT=500,
			ID_THE_LOST_BOYS = 306,
			ID_HYBRID_GAMES = 305,
			ID_GURU_GAMES = 304,
			ID_MULTI_LINEAR_GAMES = 303,
			ID_GROUP_GAMES = 302,
			ID_LINEAR_GAMES = 301,
			ID_INTRO_TO_GAMES = 1251;
    /**
     * Categories 4 through 19 are contiguous. getCategoryIdByPackageId reaches them from scattered
     * package ids: for example, package 120 gives 4 and package 420 gives 19.
     */
    public static final  int ID_SUFF_AND_NECE_COND = 4;
    public static final  int ID_QUANTIFIER = 5;
    public static final  int ID_MUST_BE_TRUE = 6;
    public static final  int ID_CANNOT_BE_TRUE = 7;
    public static final  int ID_WEAKEN = 8;
    public static final  int ID_STRENGTHEN = 9;
    public static final  int ID_METHODS_OF_REASONING = 10;
    public static final  int ID_ERRORS_IN_REASONINGS = 11;
    public static final  int ID_PARALLEL_REASONING = 12;
    public static final  int ID_FLAWED_PARALLEL_REASONING = 13;
    public static final  int ID_PARADOX = 14;
    public static final  int ID_ILLUSTRATION = 15;
    public static final  int ID_PRINCIPLE = 16;
    public static final  int ID_ARG_EXCHANGE = 17;
    public static final  int ID_ARG_EVAL = 18;
    public static final  int ID_ARG_COMPLETION = 19;
    /**
     * Sentinel below every other id declared here, all of which are zero or positive.
     * getCategoryIdByPackageId signals an unknown package with -1, not with this value.
     */
    public static final int ID_UNKNOWN = -9999;


	/**
	 * ID_SEQ_GAMES (758) sits in freeSubcategories and in both image switches, where
	 * getDefaultImagebyId makes its icon depend on the purchase flag.
	 */
	public static final int
			ID_DT_1 = 750,
			ID_DT_2 = 751,
			ID_DT_3 = 752,
			ID_DT_4 = 753,
			ID_DT_5 = 754,
			ID_DT_6 = 755,
			ID_SEQ_GAMES = 758;

	public static final String BUNDLE_ID = "lsatmax";

	public static final int APP_IDENTITY = 0;

	public static final String INTERCOM_APP_ID = "YOUR_INTERCOM_APP_ID";
	public static final String INTERCOM_YOUR_API_KEY = "YOUR_INTERCOM_API_KEY";

	public static final String SERVER_PURCHASES_URL = "https://store.example/6l0LsrKn523VCel/P4fzn2t64URp8sU/outOfDate4-0.php";

	/**
	 * The final modifier fixes only the reference, so any class can add to or remove from this
	 * list and change it for the whole process. Because it holds boxed Integers, remove(5) removes
	 * the element at index 5, not the value 5; use remove(Integer.valueOf(5)) to remove by value.
	 * contains(5) autoboxes and compares by value.
	 */
	public static final ArrayList<Integer> paidPackageIds = new ArrayList<>(Arrays.asList(1, 5, 10, 20, 11, 12, 13, 14));

	/**
	 * Package 110 maps to this category (103) in getCategoryIdByPackageId, and both image switches
	 * give it a main-point icon.
	 */
	public static final int ID_MAIN_POINT_QUE = 103;
	/**
	 * Reached from package 115. getImagebyId gives it the argument-structure icon, but
	 * getDefaultImagebyId has no case for 104 and returns a0.
	 */
	public static final int ID_ARGUMENT_STRUCTURE_QUE = 104;

	/**
	 * Seven category ids, mutable for the same reason as paidPackageIds. getDefaultImagebyId picks
	 * a purchase-dependent icon for six of them. ID_JUNE_2007_LSAT (500) has no case there and
	 * gets that method's default a0.
	 */
	public static final ArrayList<Integer> freeSubcategories = new ArrayList<>(Arrays.asList(ID_INTRO_TO_LSATMAX,
			ID_INTRO_TO_READING_COMP, ID_TIMING, ID_SEQ_GAMES, ID_INTRO_TO_LOGICAL_REASONING, ID_INTRO_TO_GAMES,
			ID_JUNE_2007_LSAT));
	public static final int NUM_REG_PAGES = 3;

	public static final String TYPE_LOGIN_GET_STARTED     = "get_started";
	public static final String TYPE_LOGIN_EXISTING_STUDENT  = "existing_student";
	/**
	 * The raw Class is returned so a caller can start the next screen without naming it. Changing
	 * this return value moves every caller that uses this method to a different destination after
	 * registration.
	 */
	public static Class getNextActivityPostRegistration()
	{
        return MainActivity.class;
	}
	public static final String externalWebTransactionUrl = "https://store.example/6l0LsrKn523VCel/droid/startPurchase.php";

	/**
	 * Maps analytic ids, a numbering separate from the category constants above, to icons. The
	 * lookup is a single switch with a drawable fallback for any id not listed.
	 */
	public static int getImagebyAnalyticID(int analyticId)
	{
		// Worked contrast: analytic 10 gives the argument-completion icon, while category 10
		// (ID_METHODS_OF_REASONING) gives the method-of-reasoning icon in getImagebyId. Analytic
		// 300 gives the sufficient/necessary icon, while category 300 has no case there.
		switch (analyticId)
		{
			// Two analytic ids, 3003 and 10, share the argument-completion icon. Either may be
			// passed.
			case 3003:
				return R.drawable.icon_arg_compl;
			case 10:
				return R.drawable.icon_arg_compl;
            // Analytic 180 gives the strengthen icon, while package 180 maps to ID_CANNOT_BE_TRUE.
            // The same number means different things depending on which lookup receives it.
            case 180:
				return R.drawable.icon_strengthen;
            case 200:
				return R.drawable.icon_sufficient_premise;

            case 190:
				return R.drawable.icon_necessary_premise_questions;
			case 300:
				return R.drawable.icon_suff_nece;
			case 110:
				return R.drawable.icon_must_true;
			case 40:
				return R.drawable.icon_cant_true;
			case 310:
				return R.drawable.icon_weaken;
			case 160:
				return R.drawable.icon_principle;
			case 20:
				return R.drawable.icon_arg_eval;
			case 30:
				return R.drawable.icon_argstr;
			case 170:
				return R.drawable.icon_quanti;
			case 120:
				return R.drawable.icon_paradox;
			case 70:
				return R.drawable.icon_illutrn;
			case 130:
				return R.drawable.icon_para_reason;
			case 60:
				return R.drawable.icon_flaw_para_reason;
            case 90:
				return R.drawable.icon_method_reason;
			case 50:
				return R.drawable.icon_error_reason;


			case 140:
				return R.drawable.icon_point_at_issue;

			case 150:
				return R.drawable.icon_point_of_agreement;


			case 100:
				return R.drawable.icon_misinterpretation;
			case 80:
				return R.drawable.icon_mainpt;
			// Ids 2000 to 2030, in steps of 10, select the four reading-passage subject icons.
			case 2000:
				return R.drawable.icon_humanities;
			case 2010:
				return R.drawable.icon_science;
			case 2020:
				return R.drawable.icon_legal_science;
			case 2030:
				return R.drawable.icon_social_science;
			// Ids 1010 to 1050, in steps of 10, select the game-type icons that getImagebyId
			// reaches through categories 301, 302, 303, 305 and 306.
			case 1010:
				return R.drawable.icon_linear_game;
			case 1020:
				return R.drawable.icon_grp_game;
			case 1030:
				return R.drawable.icon_multi_lin_games;
			case 1040:
				return R.drawable.icon_hybrid_games;
			case 1050:
				return R.drawable.icon_lost_boys;
            case 330:
				return R.drawable.icon_bizarro;

            case 320:
				return R.drawable.icon_cause_effect;

            // Any id not listed, including negative ids, zero and the -1 that
            // getCategoryIdByPackageId returns, gets d0.
            default:
				return R.drawable.d0;
		}
	}


	/**
	 * Picks the a-series image for an exam by its display name. Branches are tested in order with
	 * case-insensitive equality and the first match wins. examName must be non-null, because
	 * equalsIgnoreCase is called on it.
	 */
	public static int getDefaultImage(String examName,Context context)
	{
		// The literal name is tested before any resource lookup, so it matches whatever the
		// localized strings say. Its image is the only one in this method that depends on the
		// purchase flag: a0 when the flag is set, d0 otherwise.
		if (examName.equalsIgnoreCase("June 2007 LSAT")) {
			if(MainActivity.isFullPurchace) {
				return R.drawable.a0;
			}
			else
			{
				return R.drawable.d0;
			}
		}
		//Diagnostic Exams


		else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1991_jun) + " LSAT")) {
			// Each diagnostic branch appends a space and the fixed exam suffix to a localized
			// resource string, so a name must carry that exact suffix to match. Each tested branch
			// costs one getString call, so a name near the end of the chain, or one that never
			// matches, pays for a lookup in every branch.
			return R.drawable.a1;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1991_oct) + " LSAT")) {
			return R.drawable.a2;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1991_dec) + " LSAT")) {
			return R.drawable.a3;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1992_feb) + " LSAT")) {
			return R.drawable.a4;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1992_jun) + " LSAT")) {
			return R.drawable.a5;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1992_oct) + " LSAT")) {
			return R.drawable.a6;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1992_dec) + " LSAT")) {
			// Drawable numbers follow the exam, not the position of the branch. 1992 Dec gives a18
			// while the next branch, 1993 Feb, gives a7. getImage uses the same number in its
			// d-series (d18) for this exam, so keep the two methods paired when adding an exam.
			return R.drawable.a18;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1993_feb) + " LSAT")) {
			return R.drawable.a7;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1993_jun) + " LSAT")) {
			return R.drawable.a8;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1993_oct) + " LSAT")) {
			return R.drawable.a9;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1994_feb) + " LSAT")) {
			return R.drawable.a10;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1994_jun) + " LSAT")) {
			return R.drawable.a11;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1994_oct) + " LSAT")) {
			return R.drawable.a12;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1994_dec) + " LSAT")) {
			return R.drawable.a13;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1995_feb) + " LSAT")) {
			return R.drawable.a14;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1995_jun) + " LSAT")) {
			return R.drawable.a15;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1995_sep) + " LSAT")) {
			return R.drawable.a16;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1995_dec) + " LSAT")) {
			return R.drawable.a17;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1996_jun) + " LSAT")) {
			return R.drawable.a19;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1996_oct) + " LSAT")) {
			return R.drawable.a20;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1996_dec) + " LSAT")) {
			return R.drawable.a21;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1997_jun) + " LSAT")) {
			return R.drawable.a22;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1997_oct) + " LSAT")) {
			return R.drawable.a23;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1997_dec) + " LSAT")) {
			return R.drawable.a24;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1998_jun) + " LSAT")) {
			return R.drawable.a25;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1998_sep) + " LSAT")) {
			return R.drawable.a26;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1998_dec) + " LSAT")) {
			return R.drawable.a27;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1999_jun) + " LSAT")) {
			return R.drawable.a28;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1999_oct) + " LSAT")) {
			return R.drawable.a29;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1999_dec) + " LSAT")) {
			return R.drawable.a30;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2000_jun) + " LSAT")) {
			return R.drawable.a31;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2000_oct) + " LSAT")) {
			return R.drawable.a32;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2000_dec) + " LSAT")) {
			return R.drawable.a33;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2001_jun) + " LSAT")) {
			return R.drawable.a34;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2001_oct) + " LSAT")) {
			return R.drawable.a35;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2001_dec) + " LSAT")) {
			return R.drawable.a36;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2002_jun) + " LSAT")) {
			return R.drawable.a37;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2002_oct) + " LSAT")) {
			return R.drawable.a38;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2002_dec) + " LSAT")) {
			return R.drawable.a39;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2003_jun) + " LSAT")) {
			return R.drawable.a40;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2003_oct) + " LSAT")) {
			return R.drawable.a41;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2003_dec) + " LSAT")) {
			return R.drawable.a42;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2004_jun) + " LSAT")) {
			return R.drawable.a43;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2004_oct) + " LSAT")) {
			return R.drawable.a44;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2004_dec) + " LSAT")) {
			return R.drawable.a45;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2005_jun) + " LSAT")) {
			return R.drawable.a46;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2005_oct) + " LSAT")) {
			return R.drawable.a47;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2005_dec) + " LSAT")) {
			return R.drawable.a48;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2006_jun) + " LSAT")) {
			return R.drawable.a49;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2006_sep) + " LSAT")) {
			return R.drawable.a50;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2006_dec) + " LSAT")) {
			return R.drawable.a51;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2007_sep) + " LSAT")) {
			return R.drawable.a52;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2007_dec) + " LSAT")) {
			return R.drawable.a53;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2008_jun) + " LSAT")) {
			return R.drawable.a54;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2008_oct) + " LSAT")) {
			return R.drawable.a55;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2008_dec) + " LSAT")) {
			return R.drawable.a56;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2009_jun) + " LSAT")) {
			return R.drawable.a57;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2009_sep) + " LSAT")) {
			return R.drawable.a58;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2009_dec) + " LSAT")) {
			return R.drawable.a59;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2010_jun) + " LSAT")) {
			return R.drawable.a60;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2010_oct) + " LSAT")) {
			return R.drawable.a61;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2010_dec) + " LSAT")) {
			return R.drawable.a62;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2011_jun) + " LSAT")) {
			return R.drawable.a63;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2011_oct) + " LSAT")) {
			return R.drawable.a64;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2011_dec) + " LSAT")) {
			return R.drawable.a65;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2012_jun) + " LSAT")) {
			return R.drawable.a66;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2012_oct) + " LSAT")) {
			return R.drawable.a67;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2012_dec) + " LSAT")) {
			return R.drawable.a68;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2013_jun) + " LSAT")) {
			return R.drawable.a69;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2013_oct) + " LSAT")) {
			return R.drawable.a70;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2013_dec) + " LSAT")) {
			return R.drawable.a71;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2014_jun) + " LSAT")) {
			return R.drawable.a72;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2014_sep) + " LSAT")) {
			return R.drawable.a73;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2014_dec) + " LSAT")) {
			return R.drawable.a74;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2015_jun) + " LSAT")) {
			return R.drawable.a75;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2015_oct) + " LSAT")) {
			return R.drawable.a76;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2015_dec) + " LSAT")) {
			return R.drawable.a77;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2016_jun) + " LSAT")) {
			return R.drawable.a78;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2016_sep) + " LSAT")) {
			return R.drawable.a79;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2016_dec) + " LSAT")) {
			return R.drawable.a80;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2017_jun) + " LSAT")) {
			return R.drawable.a81;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2017_sep) + " LSAT")) {
			return R.drawable.a82;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2017_dec) + " LSAT")) {
			return R.drawable.a83;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2018_jun) + " LSAT")) {
			return R.drawable.a84;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2018_sep) + " LSAT")) {
			return R.drawable.a85;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2018_nov) + " LSAT")) {
			return R.drawable.a86;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2019_jun) + " LSAT")) {
			return R.drawable.a87;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2019_sep) + " LSAT")) {
			return R.drawable.a88;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2019_nov) + " LSAT")) {
			return R.drawable.a89;
		} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2020_may) + " LSAT")) {
			return R.drawable.a90;
		} else {
			// Unmatched names get a0, the same image the literal June 2007 name gets when the
			// purchase flag is set.
			return R.drawable.a0;
		}
	}

	/**
	 * Same chain of exam-name tests as getDefaultImage, returning the d-series drawable with the
	 * matching number. Nothing here reads the purchase flag, so the result depends only on
	 * examName and the Context's strings.
	 */
	public static int getImage(String examName, Context context)
	{



				// June 2007 is matched here through the diag_exam_2007_jun resource rather than a
				// literal, and it returns d0. That is also the fallback result, so a caller cannot
				// tell a June 2007 match from no match by the return value.
				if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2007_jun) + " LSAT")) {
					return R.drawable.d0;
				}

				else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1991_jun) + " LSAT")) {
					return R.drawable.d1;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1991_oct) + " LSAT")) {
					return R.drawable.d2;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1991_dec) + " LSAT")) {
					return R.drawable.d3;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1992_feb) + " LSAT")) {
					return R.drawable.d4;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1992_jun) + " LSAT")) {
					return R.drawable.d5;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1992_oct) + " LSAT")) {
					return R.drawable.d6;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1992_dec) + " LSAT")) {
					return R.drawable.d18;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1993_feb) + " LSAT")) {
					return R.drawable.d7;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1993_jun) + " LSAT")) {
					return R.drawable.d8;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1993_oct) + " LSAT")) {
					return R.drawable.d9;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1994_feb) + " LSAT")) {
					return R.drawable.d10;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1994_jun) + " LSAT")) {
					return R.drawable.d11;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1994_oct) + " LSAT")) {
					return R.drawable.d12;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1994_dec) + " LSAT")) {
					return R.drawable.d13;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1995_feb) + " LSAT")) {
					return R.drawable.d14;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1995_jun) + " LSAT")) {
					return R.drawable.d15;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1995_sep) + " LSAT")) {
					return R.drawable.d16;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1995_dec) + " LSAT")) {
					return R.drawable.d17;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1996_jun) + " LSAT")) {
					return R.drawable.d19;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1996_oct) + " LSAT")) {
					return R.drawable.d20;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1996_dec) + " LSAT")) {
					return R.drawable.d21;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1997_jun) + " LSAT")) {
					return R.drawable.d22;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1997_oct) + " LSAT")) {
					return R.drawable.d23;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1997_dec) + " LSAT")) {
					return R.drawable.d24;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1998_jun) + " LSAT")) {
					return R.drawable.d25;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1998_sep) + " LSAT")) {
					return R.drawable.d26;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1998_dec) + " LSAT")) {
					return R.drawable.d27;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1999_jun) + " LSAT")) {
					return R.drawable.d28;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1999_oct) + " LSAT")) {
					return R.drawable.d29;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_1999_dec) + " LSAT")) {
					return R.drawable.d30;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2000_jun) + " LSAT")) {
					return R.drawable.d31;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2000_oct) + " LSAT")) {
					return R.drawable.d32;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2000_dec) + " LSAT")) {
					return R.drawable.d33;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2001_jun) + " LSAT")) {
					return R.drawable.d34;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2001_oct) + " LSAT")) {
					return R.drawable.d35;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2001_dec) + " LSAT")) {
					return R.drawable.d36;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2002_jun) + " LSAT")) {
					return R.drawable.d37;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2002_oct) + " LSAT")) {
					return R.drawable.d38;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2002_dec) + " LSAT")) {
					return R.drawable.d39;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2003_jun) + " LSAT")) {
					return R.drawable.d40;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2003_oct) + " LSAT")) {
					return R.drawable.d41;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2003_dec) + " LSAT")) {
					return R.drawable.d42;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2004_jun) + " LSAT")) {
					return R.drawable.d43;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2004_oct) + " LSAT")) {
					return R.drawable.d44;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2004_dec) + " LSAT")) {
					return R.drawable.d45;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2005_jun) + " LSAT")) {
					return R.drawable.d46;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2005_oct) + " LSAT")) {
					return R.drawable.d47;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2005_dec) + " LSAT")) {
					return R.drawable.d48;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2006_jun) + " LSAT")) {
					return R.drawable.d49;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2006_sep) + " LSAT")) {
					return R.drawable.d50;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2006_dec) + " LSAT")) {
					return R.drawable.d51;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2007_sep) + " LSAT")) {
					return R.drawable.d52;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2007_dec) + " LSAT")) {
					return R.drawable.d53;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2008_jun) + " LSAT")) {
					return R.drawable.d54;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2008_oct) + " LSAT")) {
					return R.drawable.d55;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2008_dec) + " LSAT")) {
					return R.drawable.d56;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2009_jun) + " LSAT")) {
					return R.drawable.d57;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2009_sep) + " LSAT")) {
					return R.drawable.d58;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2009_dec) + " LSAT")) {
					return R.drawable.d59;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2010_jun) + " LSAT")) {
					return R.drawable.d60;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2010_oct) + " LSAT")) {
					return R.drawable.d61;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2010_dec) + " LSAT")) {
					return R.drawable.d62;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2011_jun) + " LSAT")) {
					return R.drawable.d63;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2011_oct) + " LSAT")) {
					return R.drawable.d64;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2011_dec) + " LSAT")) {
					return R.drawable.d65;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2012_jun) + " LSAT")) {
					return R.drawable.d66;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2012_oct) + " LSAT")) {
					return R.drawable.d67;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2012_dec) + " LSAT")) {
					return R.drawable.d68;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2013_jun) + " LSAT")) {
					return R.drawable.d69;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2013_oct) + " LSAT")) {
					return R.drawable.d70;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2013_dec) + " LSAT")) {
					return R.drawable.d71;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2014_jun) + " LSAT")) {
					return R.drawable.d72;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2014_sep) + " LSAT")) {
					return R.drawable.d73;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2014_dec) + " LSAT")) {
					return R.drawable.d74;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2015_jun) + " LSAT")) {
					return R.drawable.d75;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2015_oct) + " LSAT")) {
					return R.drawable.d76;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2015_dec) + " LSAT")) {
					return R.drawable.d77;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2016_jun) + " LSAT")) {
					return R.drawable.d78;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2016_sep) + " LSAT")) {
					return R.drawable.d79;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2016_dec) + " LSAT")) {
					return R.drawable.d80;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2017_jun) + " LSAT")) {
					return R.drawable.d81;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2017_sep) + " LSAT")) {
					return R.drawable.d82;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2017_dec) + " LSAT")) {
					return R.drawable.d83;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2018_jun) + " LSAT")) {
					return R.drawable.d84;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2018_sep) + " LSAT")) {
					return R.drawable.d85;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2018_nov) + " LSAT")) {
					return R.drawable.d86;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2019_jun) + " LSAT")) {
					return R.drawable.d87;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2019_sep) + " LSAT")) {
					return R.drawable.d88;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2019_nov) + " LSAT")) {
					return R.drawable.d89;
				} else if (examName.equalsIgnoreCase(context.getString(R.string.diag_exam_2020_may) + " LSAT")) {
					return R.drawable.d90;
				}
				else{
					// Any unmatched name, including an empty string, gets d0.
					return R.drawable.d0;
				}
			}


	/**
	 * Picks a color resource for an action. Membership of parentId in
	 * ActionActivity.LSAT_LECTURE_IDS overrides the type string: a lecture whose type is "Flash
	 * Card" still gets the video color.
	 */
	public static int getColorByType(String type,Integer parentId)
	{

		// Because || short-circuits, type is not read when parentId is in the lecture set, so a
		// null type is tolerated only in that case. Otherwise type must be non-null.
		if(ActionActivity.LSAT_LECTURE_IDS.contains((parentId)) || type.equalsIgnoreCase("Video"))
		{
			return R.color.action_video;
		}
		else
		{
		    // The comparison ignores case but needs the space, so "flash card" matches and
		    // "FlashCard" does not.
		    if(type.equalsIgnoreCase("Flash Card"))
            {

                return R.color.action_flashcard;
            }
            else
            {
                // Every other type, including an empty string, falls to the app theme color.
                return R.color.app_theme_color;
            }
		}
	}

	/**
	 * Chooses the action image from the type string alone. Unlike getColorByType it ignores
	 * lecture membership, so a lecture of type "Flash Card" gets the flashcard image with the
	 * video color.
	 */
	public static int getImageId(String type)
	{
		if(type.equalsIgnoreCase("Video"))
		{
			return R.drawable.action_image_video;
		}
		else if(type.equalsIgnoreCase("Flash Card"))
		{
			return R.drawable.action_image_flashcard;
		}
		else
		{
			// Any type other than the two matched strings, including an empty one, gets the
			// multiple-choice image. A null type throws NullPointerException at the first
			// comparison.
			return R.drawable.action_image_mcq;
		}

	}

	/**
	 * The argument is not read, so every package id gets the same multiple-choice image.
	 */
	public static int getDefaultImagebyPckgId(String id)
	{
		return R.drawable.action_image_mcq;
	}

	/**
	 * Returns the regular icon for a category id. getDefaultImagebyId returns the alternate icons
	 * for the same ids.
	 */
	public static int getImagebyId(int catId)
    {
        // Case labels must be distinct compile-time constants. Adding a constant above with a
        // value already used here, and a case for it, is a compile error rather than a silent
        // override.
        switch (catId)
        {
            case ID_MAIN_POINT_QUE:
                return R.drawable.icon_mainpt;

            case ID_WRITING_SECTION:
                return R.drawable.icon_writing_sec;

            case ID_TIMING:
                return R.drawable.timing;

            case ID_INTRO_TO_LSATMAX:
                return R.drawable.intro_to_lsatmax;

            case ID_INTRO_TO_READING_COMP:
                return R.drawable.intro_to_reading_comp;

            // The literal 440 is a category value with no named constant. getDefaultImagebyId
            // pairs it with icon_ten_games, and here it gets the "_c" variant. Package 440 instead
            // maps to ID_LINEAR_GAMES (301).
            case 440:
                return R.drawable.icon_ten_games_c;

            case ID_INTRO_TO_LOGICAL_REASONING:
                return R.drawable.icon_introlr;
            case ID_INTRO_TO_GAMES:
                return R.drawable.icon_intro_game;
            case ID_LINEAR_GAMES:
                return R.drawable.icon_linear_game;
            case ID_GROUP_GAMES:
                return R.drawable.icon_grp_game;
            case ID_MULTI_LINEAR_GAMES:
                return R.drawable.icon_multi_lin_games;
            case ID_GURU_GAMES:
                return R.drawable.icon_guru_games;
            case ID_HYBRID_GAMES:
                return R.drawable.icon_hybrid_games;
            case ID_THE_LOST_BOYS:
                return R.drawable.icon_lost_boys;
            case ID_SEQ_GAMES:
                return R.drawable.icon_seq_game;
            case ID_SUFF_AND_NECE_COND:
                return R.drawable.icon_suff_nece;
            case ID_QUANTIFIER:
                return R.drawable.icon_quanti;
            case ID_MUST_BE_TRUE:
                return R.drawable.icon_must_true;
            case ID_CANNOT_BE_TRUE:
                return R.drawable.icon_cant_true;
            case ID_WEAKEN:
                return R.drawable.icon_weaken;
            case ID_STRENGTHEN:
                return R.drawable.icon_strengthen;
            case ID_METHODS_OF_REASONING:
                return R.drawable.icon_method_reason;
            case ID_ERRORS_IN_REASONINGS:
                return R.drawable.icon_error_reason;
            case ID_PARALLEL_REASONING:
                return R.drawable.icon_para_reason;
            case ID_FLAWED_PARALLEL_REASONING:
                return R.drawable.icon_flaw_para_reason;
            case ID_PARADOX:
                return R.drawable.icon_paradox;
            case ID_ILLUSTRATION:
                return R.drawable.icon_illutrn;
            case ID_PRINCIPLE:
                return R.drawable.icon_principle;
            case ID_ARG_EXCHANGE:
                return R.drawable.icon_arg_exch;

            case ID_ARG_EVAL:
                return R.drawable.icon_arg_eval;

            case ID_COMPARATIVE_PASSAGE:
                return R.drawable.icon_comp_psg;

            case ID_SOLITARY_PASSAGE:
                return R.drawable.icon_sol_psg;

            case ID_ARG_COMPLETION:
                return R.drawable.icon_arg_compl;
            // ID_JUNE_2007_LSAT returns d0, the same drawable as the default, so its result is
            // indistinguishable from an unknown id.
            case ID_JUNE_2007_LSAT:
                return R.drawable.d0;
            case ID_ARGUMENT_STRUCTURE_QUE:
                return R.drawable.icon_argstr;
            // Unknown ids, including -1 from getCategoryIdByPackageId and ID_UNKNOWN, get d0.
            default:
                return R.drawable.d0;
        }



    }

	/**
	 * Returns the alternate icon for a category: mostly the "1"-suffixed drawables. For the free
	 * subcategories the choice depends on MainActivity.isFullPurchace, read at call time.
	 */
	public static int getDefaultImagebyId(int catId)
	{
		switch (catId)
		{
			// getImagebyId returns icon_mainpt for this category. Here it is the "1" variant,
			// unconditionally.
			case ID_MAIN_POINT_QUE:
				return R.drawable.icon_mainpt1;

			case ID_TIMING:
				// Both branches return, so the missing break cannot fall through into the next
				// case. Any edit must keep a return on every path, or control would run into the
				// following case.
				if(MainActivity.isFullPurchace) {
					return R.drawable.timing_gray;
				}
				else
				{
					return R.drawable.timing;
				}

			// When the flag is set, the free intro, timing and reading-comp categories switch to
			// their "_gray" drawables, and the intro-logical-reasoning, intro-games and
			// sequencing-games categories to their "1" variants. When it is unset, they get the
			// same plain art getImagebyId returns.
			case ID_INTRO_TO_LSATMAX:
				if(MainActivity.isFullPurchace) {
					return R.drawable.intro_to_lsatmax_gray;
				}
				else
				{
					return R.drawable.intro_to_lsatmax;
				}


			case ID_INTRO_TO_READING_COMP:
				if(MainActivity.isFullPurchace) {
					return R.drawable.intro_to_reading_comp_gray;
				}
				else
				{
					return R.drawable.intro_to_reading_comp;
				}

			case ID_INTRO_TO_LOGICAL_REASONING:
				if(MainActivity.isFullPurchace) {
					return R.drawable.icon_introlr1;
				}
				else
				{
					return R.drawable.icon_introlr;
				}

			case ID_INTRO_TO_GAMES:
				if(MainActivity.isFullPurchace) {
					return R.drawable.icon_intro_game1;
				}
				else
				{
					return R.drawable.icon_intro_game;
				}

			case ID_SEQ_GAMES:
				if(MainActivity.isFullPurchace) {
					return R.drawable.icon_seq_game1;
				}
				else
				{
					return R.drawable.icon_seq_game;
				}

			// From here on, the result no longer depends on the purchase flag.
			case ID_WRITING_SECTION:
				return R.drawable.icon_writing_sec1;
			// Category 440 gets icon_ten_games here, without the "1" suffix the other fixed cases
			// use. getImagebyId gives the same id icon_ten_games_c.
			case 440:
				return R.drawable.icon_ten_games;

			case ID_SUFF_AND_NECE_COND:
				return R.drawable.icon_suff_nece1;
			case ID_QUANTIFIER:
				return R.drawable.icon_quanti1;
			case ID_MUST_BE_TRUE:
				return R.drawable.icon_must_true1;
			case ID_CANNOT_BE_TRUE:
				return R.drawable.icon_cant_true1;
			case ID_WEAKEN:
				return R.drawable.icon_weaken1;
			case ID_STRENGTHEN:
				return R.drawable.icon_strengthen1;
			case ID_METHODS_OF_REASONING:
				return R.drawable.icon_method_reason1;
			case ID_ERRORS_IN_REASONINGS:
				return R.drawable.icon_error_reason1;
			case ID_PARALLEL_REASONING:
				return R.drawable.icon_para_reason1;
			case ID_FLAWED_PARALLEL_REASONING:
				return R.drawable.icon_flaw_para_reason1;
			case ID_PARADOX:
				return R.drawable.icon_paradox1;
			case ID_ILLUSTRATION:
				return R.drawable.icon_illutrn1;
			case ID_PRINCIPLE:
				return R.drawable.icon_principle1;
			case ID_ARG_EXCHANGE:
				return R.drawable.icon_arg_exch1;

			case ID_ARG_EVAL:
				return R.drawable.icon_arg_eval1;

			case ID_ARG_COMPLETION:
				return R.drawable.icon_arg_compl1;

			case ID_COMPARATIVE_PASSAGE:
				return R.drawable.icon_comp_psg1;

			case ID_SOLITARY_PASSAGE:
				return R.drawable.icon_sol_psg1;

			case ID_MULTI_LINEAR_GAMES:
				return R.drawable.icon_multi_lin_games1;
			case ID_LINEAR_GAMES:
				return R.drawable.icon_linear_game1;
			case ID_GURU_GAMES:
				return R.drawable.icon_guru_games1;
			case ID_GROUP_GAMES:
				return R.drawable.icon_grp_game1;
			case ID_THE_LOST_BOYS:
				return R.drawable.icon_lost_boys1;
			case ID_HYBRID_GAMES:
				return R.drawable.icon_hybrid_games1;

			// The default here is a0, while getImagebyId defaults to d0. ID_JUNE_2007_LSAT and
			// ID_ARGUMENT_STRUCTURE_QUE have no case here, so both land on a0.
			default:
				return R.drawable.a0;
		}



	}

	/**
	 * Converts a package id into a category id that getImagebyId and getDefaultImagebyId accept.
	 * For example, package 160 gives ID_MUST_BE_TRUE (6), whose icons are icon_must_true and
	 * icon_must_true1.
	 */
	public static int getCategoryIdByPackageId(int packageId)
	{
		// Most package ids are multiples of 20 from 120 to 620. The exceptions are 110, 115 and
		// the small values 2, 3 and 4, so a package id cannot be derived from a category id
		// arithmetically.
		switch (packageId)
		{
			case 160:
				return Constants.ID_MUST_BE_TRUE;
			case 110:
				return ID_MAIN_POINT_QUE;
			case 320:
				return Constants.ID_PARADOX;
			case 280:
				return Constants.ID_PARALLEL_REASONING;
			case 360:
				return Constants.ID_PRINCIPLE;
			case 140:
				return Constants.ID_QUANTIFIER;
			case 260:
				return Constants.ID_ERRORS_IN_REASONINGS;
			case 180:
				return Constants.ID_CANNOT_BE_TRUE;
			case 220:
				return Constants.ID_STRENGTHEN;
			case 340:
				return Constants.ID_ILLUSTRATION;
			case 420:
				return Constants.ID_ARG_COMPLETION;
			case 200:
				return Constants.ID_WEAKEN;
			case 240:
				return Constants.ID_METHODS_OF_REASONING;
			case 400:
				return Constants.ID_ARG_EVAL;
			case 300:
				return Constants.ID_FLAWED_PARALLEL_REASONING;
			case 380:
				return Constants.ID_ARG_EXCHANGE;
			case 120:
				return Constants.ID_SUFF_AND_NECE_COND;
			case 540:
				return Constants.ID_THE_LOST_BOYS;
			case 520:
				return Constants.ID_HYBRID_GAMES;
			case 500:
				return Constants.ID_GURU_GAMES;
			case 480:
				return Constants.ID_MULTI_LINEAR_GAMES;
			case 460:
				return Constants.ID_GROUP_GAMES;
			// Package 440 gives category 301. Passing 440 directly to getImagebyId would instead
			// hit its literal 440 case and return icon_ten_games_c, so convert before looking up.
			case 440:
				return Constants.ID_LINEAR_GAMES;
			case 580:
				return Constants.ID_SOLITARY_PASSAGE;
			// Package 600 gives category 402, not ID_WRITING_SECTION. That category (600) comes
			// from package 620 below.
			case 600:
				return Constants.ID_COMPARATIVE_PASSAGE;
			case 115:
				return Constants.ID_ARGUMENT_STRUCTURE_QUE;


			case 620:
				return Constants.ID_WRITING_SECTION;

			// Packages 2 and 3 map to the intro categories 3 and 1251, both in freeSubcategories,
			// so their icons depend on the purchase flag in getDefaultImagebyId.
			case 2:
				return Constants.ID_INTRO_TO_LOGICAL_REASONING;

			case 3:
				return Constants.ID_INTRO_TO_GAMES;

			// The returned 1600 matches no constant declared here, so both image switches send it
			// to their defaults (d0 and a0).
			case 4:
				return 1600;

			// Any unlisted package gives -1 rather than ID_UNKNOWN. Callers testing for an unknown
			// package must compare with -1, and feeding -1 onward yields d0 from getImagebyId and
			// a0 from getDefaultImagebyId.
			default:
				return -1;
		}


	}



}
