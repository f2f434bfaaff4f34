/*
 * Prints message(), then for each input line applies pending hotfixes and prints what was applied
 * beside message() again.
 */
package com.zalvilor.hotfixagent;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class HotfixExample {

    static String message() {
        // HotfixIT swaps this literal in the class bytes for one of equal length.
        return "version 1";
    }

    public static void main(String[] args) {
        Scanner in = new Scanner(System.in);
        System.out.println(message());
        while (in.hasNextLine()) {
            in.nextLine();
            List<String> applied = new ArrayList<>();
            HotfixPremain.doHotfix(applied);
            System.out.println(applied + " " + message());
        }
    }
}
