package com.galvatro.myguidecreator.restapi.model;

/**
 * The colour of the instruction's text in the step settings. Nothing reads its values, so it holds none.
 */
public class InstructionTextColor {
}
