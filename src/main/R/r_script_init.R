# Init code of the scheduled R scripts (setting r_script_init): run before each script.
# One complete R expression per line: the in-process engine evaluates the file line by line.
options(stringsAsFactors = FALSE, warn = 1)
