package com.zerog.resources;

import java.util.Properties;

/**
 * Named values describing a build, saved with the media it wrote.
 */
public class BuildInfo extends Properties
{
}
