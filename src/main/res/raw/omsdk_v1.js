/* Placeholder: stands for the OM SDK service script (omsdk_v1), which is not available here. */
