<!DOCTYPE html>
<!-- Stand-in for the ad service: a plain placeholder -->
<html><head><meta charset="utf-8"></head>
<body style="margin:0;background:#FFC107;color:#000;text-align:center;font-size:24px">广告位</body></html>
